/*
 * Stand-in for the third-party HTTP request library (com.volley.ext), JSONObjectRequest: the
 * handle of a request whose reply is a JSON object (see JSONRequest for cancel()).
 */
package com.volley.ext;

public class JSONObjectRequest extends JSONRequest {
}
