package com.fenbevio.booking;

import java.io.Serializable;

/**
 * A booking offer as TypeManager puts it into an intent. The booking screens that fill it are not
 * part of this code.
 */
public class Offer implements Serializable {
}
