/*
 * Stand-in for the cloud service client library's BnCloudRequest: one GPB command (name, version,
 * serialized request message) for the cloud service.
 */
package com.bn.cloud;

public class BnCloudRequest {

    public enum Protocol { GPB }

    public enum Priority { HIGH, DEFAULT }

    final Protocol mProtocol;
    final String mCommand;
    final String mVersion;
    final byte[] mPayload;
    final long mTimeoutSeconds;
    final Priority mPriority;

    public BnCloudRequest(Protocol protocol, String command, String version, byte[] payload,
            long timeoutSeconds, Priority priority) {
        mProtocol = protocol;
        mCommand = command;
        mVersion = version;
        mPayload = payload;
        mTimeoutSeconds = timeoutSeconds;
        mPriority = priority;
    }
}
