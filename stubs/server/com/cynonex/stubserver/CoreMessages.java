/*
 * Part of the KTV stand-in server: the messages of the network layer (issue 3 fills them in).
 */
package com.cynonex.stubserver;

final class CoreMessages
{
    private CoreMessages()
    {
    }

    static void install(KtvStubServer server)
    {
    }
}
