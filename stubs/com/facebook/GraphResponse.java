/*
 * Stand-in for the Facebook SDK's GraphResponse (Facebook's Graph service can't be reached here):
 * the raw answer to a request, of which the project reads nothing.
 */
package com.facebook;

public class GraphResponse {
}
