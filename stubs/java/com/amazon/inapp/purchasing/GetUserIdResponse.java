package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon In-App Purchasing SDK (v1) GetUserIdResponse: the answer to a user id
 * request, which the app never makes.
 */
public class GetUserIdResponse {
}
