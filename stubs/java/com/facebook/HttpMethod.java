// Stand-in for the Facebook SDK (its login and Graph servers are not here): no login completes and
// no Graph request is answered.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
