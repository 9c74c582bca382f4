/*
 * Mutable holder whose public fields match the message, imageURL and URL JSON keys.
 */
package com.melbedor.monstamash;

public class Data_Message {
    public String message;
    public String imageURL;
    public String URL;
}
