package com.cyrerio.exo_fanclub.androidapp.network;

import com.cyrerio.exo_fanclub.androidapp.lib.Strs;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the club's site, whose JSON answers the Gson converter reads (CardAPI).
 */
public class CardAPIClient
{
    public Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(Strs.Domain + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build();
}
