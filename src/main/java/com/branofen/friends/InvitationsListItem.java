/*
 * Holds one entry of the invitations list, which is a person, a divider header or a divider
 * message depending on two flags fixed at construction. A person entry can carry up to two more
 * entries through the item2 and item3 setters, and InvitationsListAdapter shows these as extra
 * cells in the same row. The avatar arrives later through setImageData and setImageDataLoaded. The
 * adapter uses these two values to tell an image that is not yet loaded from one that finished
 * loading with no bytes.
 */
package com.branofen.friends;

/**
 * Class to hold all the data for one item (user entry) of the invitations list.
 */

public class InvitationsListItem
{
    private String username;
    /**
     * Starts as an empty string, not null, until setUserMessage is called.
     */
    private String userMessage = "";
    private String firstname;
    private String lastname;
    private String token;
    private String imageUrl;
    private byte[] imageData = null;
    /**
     * Set to true by setImageDataLoaded and never set back to false within this class.
     */
    private boolean imageDataLoaded = false;
    /**
     * When true, the adapter shows this entry as a divider strip and uses username as its text.
     */
    private boolean divider;
    /**
     * Read by the adapter only for divider entries; it selects wrapping message text over a
     * single-line header.
     */
    private boolean message;
    /**
     * Both extra entries stay null unless set, and a null value leaves the matching cell empty.
     */
    private InvitationsListItem invitationsListItem2 = null;
    private InvitationsListItem invitationsListItem3 = null;

    public InvitationsListItem(String username, String firstname, String lastname, String token, String imageUrl, boolean divider, boolean message)
    {
        this.username = username;
        this.firstname = firstname;
        this.lastname = lastname;
        this.token = token;
        this.imageUrl = imageUrl;
        this.divider = divider;
        this.message = message;
    }

    public String getUsername()
    {
        return username;
    }

    public String getFirstname()
    {
        return firstname;
    }

    public String getLastname()
    {
        return lastname;
    }

    public String getToken()
    {
        return token;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public byte[] getImageData()
    {
        return imageData;
    }

    public boolean isImageLoaded()
    {
        return imageDataLoaded;
    }

    public void setImageData(byte[] imageData)
    {
        this.imageData = imageData;
    }

    public void setImageDataLoaded()
    {
        this.imageDataLoaded = true;
    }

    public boolean isDivider()
    {
        return this.divider;
    }

    public boolean isMessage()
    {
        return this.message;
    }

    public void setUserMessage(String userMessage)
    {
        this.userMessage = userMessage;
    }

    public String getUserMessage()
    {
        return this.userMessage;
    }

    public void setInvitationsListItem2(InvitationsListItem invitationsListItem2)
    {
        this.invitationsListItem2 = invitationsListItem2;
    }

    public InvitationsListItem getInvitationsListItem2()
    {
        return this.invitationsListItem2;
    }

    public void setInvitationsListItem3(InvitationsListItem invitationsListItem3)
    {
        this.invitationsListItem3 = invitationsListItem3;
    }

    public InvitationsListItem getInvitationsListItem3()
    {
        return this.invitationsListItem3;
    }
}
