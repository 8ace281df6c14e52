// Stand-in for the Facebook SDK (its login and Graph servers are not here): no login completes and
// no Graph request is answered.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS,
    INCLUDE_RAW_RESPONSES,
    DEVELOPER_ERRORS,
    GRAPH_API_DEBUG_INFO
}
