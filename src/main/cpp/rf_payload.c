/*
 * get_rf_payload: turns address + payload into manufacturer data that a phone's LE radio puts on
 * air, on advertising channel 37 (2402 MHz), as a 2.4 GHz receiver's packet.
 * The packet is preamble 71 0f 55, the address, the payload and a CRC-16/CCITT (poly 0x1021,
 * init 0xffff) over address and payload, high byte first: addr_len + payload_len + 5 bytes.
 * The LE radio sends each byte LSB first while the receiver reads MSB first, so every byte is
 * bit-reversed; and the radio whitens the PDU (x^7 + x^4 + 1, seeded from the channel), so each
 * byte is XORed in advance with channel 37's whitening sequence from byte 15 of the PDU on, where
 * the manufacturer data starts (2 header + 6 AdvA + 3 flags + 4 length, type, company id).
 */
#include <jni.h>
#include <stdint.h>

#define CHANNEL 37
#define DATA_OFFSET 15

static uint8_t reverse_bits(uint8_t b) {
    uint8_t r = 0;
    for (int i = 0; i < 8; i++) {
        r = (uint8_t) ((r << 1) | ((b >> i) & 1));
    }
    return r;
}

/* Next byte of the whitening sequence, first bit in the least significant place. */
static uint8_t whitening_byte(uint8_t *lfsr) {
    uint8_t out = 0;
    for (int bit = 0; bit < 8; bit++) {
        if (*lfsr & 0x80) {
            *lfsr ^= 0x11;
            out |= (uint8_t) (1 << bit);
        }
        *lfsr <<= 1;
    }
    return out;
}

static uint16_t crc16(uint16_t crc, const uint8_t *data, int len) {
    for (int i = 0; i < len; i++) {
        crc ^= (uint16_t) (data[i] << 8);
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x8000) ? (uint16_t) ((crc << 1) ^ 0x1021) : (uint16_t) (crc << 1);
        }
    }
    return crc;
}

JNIEXPORT void JNICALL Java_com_daltafen_bleadvertise_MainActivity_get_1rf_1payload(
        JNIEnv *env, jclass clazz, jbyteArray addr, jint addr_len, jbyteArray payload,
        jint payload_len, jbyteArray raw_payload) {
    int len = addr_len + payload_len + 5;
    uint8_t p[len];
    p[0] = 0x71;
    p[1] = 0x0f;
    p[2] = 0x55;
    (*env)->GetByteArrayRegion(env, addr, 0, addr_len, (jbyte *) p + 3);
    (*env)->GetByteArrayRegion(env, payload, 0, payload_len, (jbyte *) p + 3 + addr_len);
    uint16_t crc = crc16(0xffff, p + 3, addr_len + payload_len);
    p[len - 2] = (uint8_t) (crc >> 8);
    p[len - 1] = (uint8_t) crc;

    uint8_t lfsr = reverse_bits(CHANNEL) | 2;
    for (int i = 0; i < DATA_OFFSET; i++) {
        whitening_byte(&lfsr);
    }
    for (int i = 0; i < len; i++) {
        p[i] = reverse_bits(p[i]) ^ whitening_byte(&lfsr);
    }
    (*env)->SetByteArrayRegion(env, raw_payload, 0, len, (jbyte *) p);
}
