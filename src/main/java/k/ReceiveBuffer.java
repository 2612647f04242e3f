/*
 * Holds the bytes of a frame that was split between received chunks, together with its parsed body
 * length, until the rest arrives; clear() resets all three fields once a frame is consumed.
 */
package k;

/**
 * 读缓冲适配器
 */
public final class ReceiveBuffer {
    /**
     * Zero means the length has not been parsed yet, and the handler treats any value <= 0 that
     * way.
     */
    private int expectedLength = 0; // 用于记录读数据段长度expLen（不包括头部信息）
    private int remaining; // 记录缓冲区中剩余字节数

    private byte[] content; // 用于记录缓冲区数据内容

    public final int getExpectedLength() {
        return expectedLength;
    }

    public final void setExpectedLength(int expectedLength) {
        this.expectedLength = expectedLength;
    }

    public final int getRemaining() {
        return remaining;
    }

    public final void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public final byte[] getContent() {
        return content;
    }

    public final void setContent(byte[] content) {
        this.content = content;
    }

    public final void clear() {
        content = null;
        expectedLength = 0;
        remaining = 0;
    }
}
