/*
 * Base for packet views. It reads and writes big-endian bytes, shorts and ints in data, adding the
 * view's own offset to each index, and computes the ones'-complement Internet checksum. Ipv4Packet
 * builds its fields on these accessors, and several views may share one array at different
 * offsets.
 */
package io.galmefen.easyvpn

abstract class PacketBuffer(
    /**
     * Буфер с данными
     */
    val data: ByteArray,
    /**
     * Смещение данных в буфере
     */
    val offset: Int
) {
    fun putShort(offset: Int, value: Short) {
        val index = this.offset + offset
        data[index] = (value.toInt() shr 8).toByte()
        data[index + 1] = value.toByte()
    }

    fun shortAt(offset: Int): Short {
        val index = this.offset + offset
        // Each byte is masked with 0xFF so sign extension can't spill into the high bits.
        return (((data[index].toInt() and 0xFF) shl 8) or (data[index + 1].toInt() and 0xFF)).toShort()
    }

    fun byteAt(offset: Int): Byte {
        return data[this.offset + offset]
    }

    fun uintAt(offset: Int): UInt {
        return intAt(offset).toUInt()
    }

    fun setByte(offset: Int, value: Byte) {
        data[this.offset + offset] = value
    }

    fun putInt(offset: Int, value: Int) {
        val index = this.offset + offset
        data[index] = (value shr 24).toByte()
        data[index + 1] = (value shr 16).toByte()
        data[index + 2] = (value shr 8).toByte()
        data[index + 3] = value.toByte()
    }

    fun intAt(offset: Int): Int {
        val index = this.offset + offset
        return ((data[index].toInt() and 0xFF) shl 24)
                .or((data[index + 1].toInt() and 0xFF) shl 16)
                .or((data[index + 2].toInt() and 0xFF) shl 8)
                .or((data[index + 3].toInt() and 0xFF))
    }

    fun setInt(offset: Int, value: Int) {
        putInt(offset, value)
    }
    fun netShortAt(offset: Int): UShort {
        return shortAt(offset).toUShort()
    }

    /**
     * offset is relative to the view, like the other accessors. Words are summed unsigned into a
     * Long, so carries are kept for checksum to fold.
     */
    fun sumWords(offset: Int, length: Int): Long {
        var sum = 0L
        var pos = offset
        var i = length

        while (i > 1) {
            val word = shortAt(pos).toLong() and UShort.MAX_VALUE.toLong()
            sum += word
            pos += Short.SIZE_BYTES
            i -= 2
        }

        if (i > 0) {
            // An odd trailing byte counts as the high half of a zero-padded word: bytes 12 34 56
            // sum to 0x1234 + 0x5600.
            sum += byteAt(pos).toLong() and UByte.MAX_VALUE.toLong() shl 8
        }
        return sum
    }

    fun setShort(offset: Int, value: Short) {
        putShort(offset, value)
    }

    /**
     * Высчитывает контрольную сумму
     * @param sum Предыдущая контрольная сумма
     * @param from Начало буфера
     * @param length Длина буфера
     * @return Контрольная сумма в байтах
     */
    fun checksum(sum: Long, from: Int, length: Int): Short {
        var newSum = sum
        newSum += sumWords(from, length)
        // Folds carries back in until the sum fits 16 bits: 0x12345 becomes 0x2345 + 1 = 0x2346.
        while (newSum shr Short.SIZE_BITS > 0) {
            newSum = (newSum and UShort.MAX_VALUE.toLong()) + (newSum shr Short.SIZE_BITS)
        }

        // Only the low 16 bits of the complement are kept: 0x2346 yields 0xDCB9.
        return newSum.inv().toInt().toShort()
    }
}
