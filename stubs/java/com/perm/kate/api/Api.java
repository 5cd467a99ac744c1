// Stand-in for the Kate Mobile VK API library (not served by any registry): only the members the
// app calls.
package com.perm.kate.api;

public class Api {

    public Api(String accessToken, String apiId) {
    }
}
