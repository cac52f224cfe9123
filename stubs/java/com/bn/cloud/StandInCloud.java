/*
 * Stand-in for the cloud service: answers each GPB command from the stand-in world.
 */
package com.bn.cloud;

class StandInCloud {

    /** errorCode 0 = transport OK; then error (a GpbCommons.Error) or response is set. */
    static class Answer {
        int errorCode;
        byte[] response;
        byte[] error;
    }

    static Answer serve(String command, String version, byte[] payload) {
        Answer a = new Answer();
        a.errorCode = 404;
        return a;
    }
}
