/*
 * Retrofit interface with one form-encoded POST that sends a code field and a caller-supplied
 * Cookie header, returning a Call for ModelContainer.ResponseData.
 */
package com.cyrerio.exo_fanclub.androidapp.network;

import com.cyrerio.exo_fanclub.androidapp.model.ModelContainer;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface CardAPI
{
    @POST("ExoApi/GetLCard")
    @FormUrlEncoded
    Call<ModelContainer.ResponseData> getCard(
            @Header("Cookie") String cookie,
            @Field("code") String code
    );
}
