package ca.velnerix.workout

data class HeartRateMeasurement(
    val bpm: Int,
    val contact: Boolean?,
    val rr: List<Double>,
) {
    companion object {
        // Parses a Heart Rate Measurement payload: a flags byte followed by the heart rate,
        // optional energy expended and optional RR intervals (in 1/1024 s units).
        fun parse(bytes: ByteArray?): HeartRateMeasurement? {
            if (bytes == null || bytes.isEmpty()) return null
            val flags = bytes.unsignedByteAt(0)
            var offset = 1
            // Bit 0: heart rate is a 16-bit little-endian value instead of 8-bit
            val bpm = if (flags and 0x01 != 0) {
                if (bytes.size < 3) return null
                val value = bytes.unsignedByteAt(1) or (bytes.unsignedByteAt(2) shl 8)
                offset = 3
                value
            } else {
                if (bytes.size < 2) return null
                val value = bytes.unsignedByteAt(1)
                offset = 2
                value
            }
            // Bits 1-2: sensor contact status, only meaningful when contact detection is supported
            val contactSupport = (flags shr 1) and 0x03
            // Null when flag bit 2 is clear; otherwise flag bit 1 gives contact.
            val contact = if (contactSupport and 0x02 != 0) contactSupport and 0x01 == 0x01 else null
            // Bit 3: energy expended field present, skipped
            if (flags and 0x08 != 0) offset += 2
            val rr = mutableListOf<Double>()
            // Bit 4: RR intervals present
            if (flags and 0x10 != 0) {
                // Each interval needs two remaining bytes; a lone trailing byte is dropped.
                while (offset + 1 < bytes.size) {
                    val rrRaw = bytes.unsignedByteAt(offset) or (bytes.unsignedByteAt(offset + 1) shl 8)
                    // Raw 1024 becomes 1.0 s; raw 512 becomes 0.5 s.
                    rr.add(rrRaw / 1024.0)
                    offset += 2
                }
            }
            // A rate outside 25..250 rejects the whole measurement, RR intervals included.
            if (bpm !in 25..250) return null
            return HeartRateMeasurement(bpm, contact, rr)
        }

        /**
         * Masking undoes signed bytes: 0xC8 reads as 200, not -56.
         */
        private fun ByteArray.unsignedByteAt(index: Int): Int = this[index].toInt() and 0xff
    }
}
