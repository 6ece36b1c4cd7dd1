package moe.dravatro.magicskin.Utils;

import java.util.UUID;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class Codecs {

    /**
     * 为 UUID 创建的自定义编解码器。
     * 它将 UUID 的高位部分和低位部分作为两个独立的 long 值进行读写。
     */
    public static final class_9139<class_9129, UUID> UUID_CODEC = class_9139.method_56438(
            (value, buf) -> { // 编码器 (Encoder)
                // Write order must match the decoder. Java evaluates constructor arguments left to
                // right, so the first readLong is the most significant half. Each UUID takes 16
                // bytes.
                buf.method_52974(value.getMostSignificantBits());
                buf.method_52974(value.getLeastSignificantBits());
            },
            buf -> new UUID(buf.readLong(), buf.readLong()) // 解码器 (Decoder)
    );
}
