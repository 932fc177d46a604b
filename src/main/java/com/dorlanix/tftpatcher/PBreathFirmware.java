/*
 * Holds three fixed values for one file: an asset name, a SHA-256 hex digest and a byte size.
 */
package com.dorlanix.tftpatcher;

final class PBreathFirmware {
    static final String ASSET = "DIS_v601_v4_Lighting_BLE_v7_blueEncrypt.bin";
    static final String SHA256 = "86c6906a5bc358d158902eb5a68ec6f907bdede15a8ec4c1679dd892b9a1691f";
    static final int SIZE = 392968;

    private PBreathFirmware() {
    }
}
