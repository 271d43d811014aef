/*
 * Stand-in for the licence server, which can't be had: it refuses every licence renewal, as a
 * server that does not know the licence would, with HTTP status 403 (Forbidden).
 */
package com.lordedor.androidpc.cloud_service.data;

final class LicenseServer {
    private LicenseServer() {
    }

    /** The server's status for renewing a licence on a device: always 403. */
    static int request(String license, String deviceId) {
        return 403;
    }
}
