/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.zallarix.chat.server;

public class Server {
}
