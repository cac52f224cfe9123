/*
 * Stand-in for the cloud service client library's exception: the cloud request service is not
 * bound (an interrupted wait for it, hence the InterruptedException ancestry).
 */
package com.bn.cloud;

public class ServiceUnavailableException extends InterruptedException {

    public ServiceUnavailableException(String message) {
        super(message);
    }
}
