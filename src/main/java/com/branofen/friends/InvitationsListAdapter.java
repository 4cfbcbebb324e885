/*
 * Binds InvitationsListItem entries to list rows, using one of two layouts chosen by the type
 * string given at construction. When type is non-null and differs from "trophyFriendships"
 * (ignoring case), each row holds up to three entries side by side. These are the row's own item
 * plus the items from getInvitationsListItem2 and getInvitationsListItem3, and each cell passes a
 * tap to addFriends.onClick. Otherwise each row shows a single entry with username, name and icon.
 * In either mode, items flagged as dividers show a header or message strip instead of the entry
 * cells, and the usedAsLibrary resource flag changes that strip's colors and background.
 */
package com.branofen.friends;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fenbevio.branofen.R;

import java.util.List;

/**
 * Custom adapter for the invitations list.
 */

public class InvitationsListAdapter extends ArrayAdapter<InvitationsListItem>
{
    private LayoutInflater layoutInflater;
    private int colorBackgroundSecondary;
    /**
     * Read once from a boolean resource; only divider rows consult it.
     */
    private boolean usedAsLibrary;
    /**
     * Never changes after construction, so rows recycled by this adapter were inflated under the
     * same layout test that the binding code applies.
     */
    private String type;
    private AddFriends addFriends;
    private Context context;

    public InvitationsListAdapter(Context context, List<InvitationsListItem> data, String type, AddFriends addFriends)
    {
        super(context, 0, data);
        this.layoutInflater = LayoutInflater.from(context);
        // Resolved once here rather than on every bind.
        colorBackgroundSecondary = context.getResources().getColor(R.color.background_secondary);
        usedAsLibrary = context.getResources().getBoolean(R.bool.used_as_library);
        this.type = type;
        this.addFriends = addFriends;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflate the custom layout
        View rowView = convertView;
        if (rowView == null)
        {
            // Any non-null type other than "trophyFriendships" (case ignored) gets the three-cell
            // layout; a null type or "trophyFriendships" gets the single-entry layout. The same
            // test is repeated below so that binding matches the inflated layout.
            if(type != null && type.compareToIgnoreCase("trophyFriendships") != 0)
            {
                rowView = this.layoutInflater.inflate(R.layout.it_invitations_list_row_2, null);
            }
            else
            {
                rowView = this.layoutInflater.inflate(R.layout.it_invitations_list_row, null);
            }
        }

        // Get data item for the current position
        final InvitationsListItem item = getItem(position);

        // Both frames are switched on every bind because a recycled row may last have shown the
        // other kind of item.
        if(!item.isDivider())
        {
            rowView.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);
            rowView.findViewById(R.id.frameLayoutDefault).setVisibility(View.VISIBLE);

            if(type != null && type.compareToIgnoreCase("trophyFriendships") != 0)
            {
                // Set user name
                TextView textView = rowView.findViewById(R.id.textViewName);
                // The full name is shown when a last name exists, so "Ann" and "Lee" give "Ann
                // Lee"; otherwise only the first name is shown.
                if (item.getLastname().length() != 0)
                {
                    textView.setText(item.getFirstname() + " " + item.getLastname());
                } else
                {
                    textView.setText(item.getFirstname());
                }

                // Set icon
                ImageView imageView = rowView.findViewById(R.id.imageViewIcon);
                // Unlike the single-entry layout, a loaded item without image bytes shows the
                // placeholder avatar here instead of hiding the icon. An item that is still
                // loading keeps its space with INVISIBLE.
                if (item.isImageLoaded())
                {
                    if (item.getImageData() != null)
                    {
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(item.getImageData(), 0, item.getImageData().length));
                        imageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        imageView.setImageResource(R.drawable.avatar_placeholder);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    imageView.setVisibility(View.INVISIBLE);
                }

                // Set on click listener
                FrameLayout frameLayout = rowView.findViewById(R.id.frameLayoutItem);
                // item is final so the anonymous listener can capture it; a tap on the first cell
                // passes this row's own item to addFriends.
                frameLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        addFriends.onClick(item);
                    }
                });

                // Set user name
                textView = rowView.findViewById(R.id.textViewName2);
                imageView = rowView.findViewById(R.id.imageViewIcon2);
                frameLayout = rowView.findViewById(R.id.frameLayoutItem2);
                // The second and third cells are optional. When the attached item is set, the cell
                // repeats the first cell's rules for name, icon and click.
                if (item.getInvitationsListItem2() != null)
                {
                    // Held in a final local so that the listener created below captures this
                    // specific attached entry.
                    final InvitationsListItem item2 = item.getInvitationsListItem2();
                    if (item2.getLastname().length() != 0)
                    {
                        textView.setText(item2.getFirstname() + " " + item2.getLastname());
                    } else
                    {
                        textView.setText(item2.getFirstname());
                    }

                    // Set icon
                    if (item2.isImageLoaded())
                    {
                        if (item2.getImageData() != null)
                        {
                            imageView.setImageBitmap(BitmapFactory.decodeByteArray(item2.getImageData(), 0, item2.getImageData().length));
                            imageView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            imageView.setImageResource(R.drawable.avatar_placeholder);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        imageView.setVisibility(View.INVISIBLE);
                    }

                    // Set on click listener
                    frameLayout.setForeground(context.getResources().getDrawable(R.drawable.it_list_item_round_selector));
                    frameLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            addFriends.onClick(item2);
                        }
                    });
                }
                else
                {
                    // Clearing foreground, listener, text and image keeps a recycled row from
                    // showing, or reacting to taps on, a previous row's second entry.
                    frameLayout.setForeground(null);
                    frameLayout.setOnClickListener(null);
                    textView.setText("");
                    imageView.setImageBitmap(null);
                }

                // Set user name
                textView = rowView.findViewById(R.id.textViewName3);
                imageView = rowView.findViewById(R.id.imageViewIcon3);
                frameLayout = rowView.findViewById(R.id.frameLayoutItem3);
                // Same handling as the second cell, applied to the third attached item.
                if (item.getInvitationsListItem3() != null)
                {
                    final InvitationsListItem item3 = item.getInvitationsListItem3();
                    if (item3.getLastname().length() != 0)
                    {
                        textView.setText(item3.getFirstname() + " " + item3.getLastname());
                    } else
                    {
                        textView.setText(item3.getFirstname());
                    }

                    // Set icon
                    if (item3.isImageLoaded())
                    {
                        if (item3.getImageData() != null)
                        {
                            imageView.setImageBitmap(BitmapFactory.decodeByteArray(item3.getImageData(), 0, item3.getImageData().length));
                            imageView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            imageView.setImageResource(R.drawable.avatar_placeholder);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        imageView.setVisibility(View.INVISIBLE);
                    }

                    // Set on click listener
                    frameLayout.setForeground(context.getResources().getDrawable(R.drawable.it_list_item_round_selector));
                    frameLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            addFriends.onClick(item3);
                        }
                    });
                }
                else
                {
                    // Cleared for the same recycling reason as the empty second cell.
                    frameLayout.setForeground(null);
                    frameLayout.setOnClickListener(null);
                    textView.setText("");
                    imageView.setImageBitmap(null);
                }
            }
            else
            {
                // Set username
                TextView textView = rowView.findViewById(R.id.textViewUsername);
                // The username view is hidden entirely when the username is empty, which lets the
                // name below take its place.
                if (item.getUsername().length() != 0)
                {
                    textView.setText(item.getUsername());
                    textView.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView.setVisibility(View.GONE);
                }

                // Set user name
                textView = rowView.findViewById(R.id.textViewName);
                if (item.getLastname().length() != 0)
                {
                    textView.setText(item.getFirstname() + " " + item.getLastname());
                } else
                {
                    textView.setText(item.getFirstname());
                }

                // Set icon
                ImageView imageView = rowView.findViewById(R.id.imageViewIcon);
                // In this layout a loaded item without bytes hides the icon with GONE, while an
                // item not yet loaded keeps its space with INVISIBLE.
                if (item.isImageLoaded())
                {
                    if (item.getImageData() != null)
                    {
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(item.getImageData(), 0, item.getImageData().length));
                        imageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        imageView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        {
            // Divider rows hide the entry cells and show only the text strip. Its text always
            // comes from getUsername, whether the divider is a header or a message.
            rowView.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);
            FrameLayout frameLayout = rowView.findViewById(R.id.frameLayoutDivider);
            frameLayout.setVisibility(View.VISIBLE);

            // Set content
            TextView textView = rowView.findViewById(R.id.textViewText);
            // Non-message dividers are single-line headers; message dividers let the text wrap.
            if(!item.isMessage())
            {
                // Single-line mode is set explicitly because a recycled strip may last have been
                // set up for a message.
                textView.setLines(1);
                textView.setSingleLine(true);
                if(item.getUsername().length() != 0)
                {
                    // The text color changes only when usedAsLibrary is true; otherwise the view
                    // keeps the color it already has.
                    if (usedAsLibrary)
                    {
                        textView.setTextColor(Color.BLACK);
                    }
                    textView.setText(item.getUsername());
                    textView.setVisibility(View.VISIBLE);

                    // The header background is a solid secondary color normally, or the
                    // list_item_normal drawable when usedAsLibrary is true.
                    if(!usedAsLibrary)
                    {
                        frameLayout.setBackgroundColor(colorBackgroundSecondary);
                    }
                    else
                    {
                        frameLayout.setBackgroundResource(R.drawable.list_item_normal);
                    }
                }
                else
                {
                    // An empty header hides its text and leaves a transparent strip.
                    textView.setVisibility(View.GONE);
                    frameLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            else
            {
                if (usedAsLibrary)
                {
                    textView.setTextColor(Color.WHITE);
                }
                // These calls undo the header's single-line setup so that the message text can
                // wrap over several lines.
                textView.setLines(0);
                textView.setSingleLine(false);
                textView.setText(item.getUsername());
                textView.setVisibility(View.VISIBLE);
                frameLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        return rowView;
    }
}
