package com.elvibex.vcs.config;

/**
 * HTTP settings. BASE_URL is the server all default Retrofit calls go to.
 */
public interface HttpParamsConfig {
    String BASE_URL = "http://127.0.0.1:8360/";
}
