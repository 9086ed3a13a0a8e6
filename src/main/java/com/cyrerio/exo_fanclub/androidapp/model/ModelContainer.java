/*
 * Serializable holders for the card lookup reply: ResponseData carries a result flag, message and
 * code around one LCard_Item holding the card owner's details and barcode, with Lombok generating
 * accessors.
 */
package com.cyrerio.exo_fanclub.androidapp.model;

import java.io.Serializable;

import lombok.Data;

public class ModelContainer
{
    @Data
    public static class ResponseData implements Serializable
    {
        boolean result;
        LCard_Item data;
        String message;
        String code;
    }

    @Data
    public static class LCard_Item implements Serializable
    {
        String cardNo;
        String birth;
        String name;
        String barcodeImg;
        String barcode;
        String message;
    }
}
