/*
 * Declares the single GET request to /led, whose plain-text reply the main screen reads as the LED
 * state; the leading slash resolves the path from the root of the base URL.
 */
package com.lordazo.raspberry;

import retrofit2.Call;
import retrofit2.http.GET;

public interface RaspberryApi {

    @GET("/led")
    Call<String> led();

}
