/*
 * Splits one connection's byte stream into frames and hands each frame to a command processor. A
 * frame is a two-byte body length followed by that many body bytes: a two-byte message id, a
 * one-byte command type, then the content. onData walks each received chunk, and processChunk
 * either consumes one whole frame and dispatches it or saves the unfinished tail in the
 * ReceiveBuffer for the next chunk. The remote address is registered in the shared registry before
 * parsing, so processors are looked up by address and message id.
 */
package k;

import android.content.Context;

import com.bmob.utils.BmobLog;

import util.ByteUtils;

import j.CommandProcessor;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import l.Registry;
import l.RegistryProxy;

import packet.ResponsePacket;

import request.ConfigSettings;
import request.RequestManager;

import constant.CommandType;

import w.Connection;
import w.DataChunk;

import x.DataListener;

// 连接接收数据侦听实现类；
public final class ReceiveHandler implements DataListener {
    private final Registry registry;
    /**
     * Kept across onData calls; it holds bytes only while a frame is split between chunks.
     */
    private final ReceiveBuffer buffer = new ReceiveBuffer(); // 读缓冲区
    private Connection socket;
    private Context context;
    private RequestManager requestManager;
    private final byte[] header = new byte[2]; // 存放头部信息（2个字节）

    public ReceiveHandler(Context ctx, Connection socket) {
        registry = RegistryProxy.getInstance(); // 获取活动用户注册实例
        this.socket = socket;
        this.context = ctx;
        requestManager = RequestManager.getInstance(ctx);
    }

    // 协议逻辑处理，在socket中获取的数据包；
    // 此处是读出数据的地方，当data.getData()执行时，读到数据；
    @Override
    public final void onData(DataChunk data) {
        InetSocketAddress remoteAddr;
        try {
            remoteAddr = socket.getRemoteAddress();
            // Registering is skipped for a known address, so doing it on every chunk still keeps
            // one session per address.
            registry.register(remoteAddr, socket); // 将当前会话保存到注册表中

            int rest; // 本次读到数据中未处理的字节数
            byte[] dataReceive = data.getData(); // 缓冲区数据
            int totalLength; // 本次读到数据的总长度
            int off = 0;

            totalLength = dataReceive.length;
            rest = dataReceive.length;

            // Each pass consumes one frame or saves the tail, and off is recomputed as totalLength
            // - rest. Example: a 10-byte chunk that starts with a frame whose body is 5 bytes
            // leaves rest 3 and moves off to 7.
            while (rest > 0) {
                int bufferRemainLen = buffer.getRemaining(); // 读缓冲区里面有效长度
                // Saved bytes can exist only on the first pass, because processChunk either clears
                // the buffer after a frame or fills it and returns 0, which ends the loop; off is
                // therefore 0 in this branch.
                if (bufferRemainLen > 0) { // 如果读缓冲区中有数据
                    // Only one header byte was saved last time, so the first byte of this chunk
                    // completes the length header.
                    if (bufferRemainLen == 1) { // 如果读缓冲区中只有1字节
                        int expLen; // 读expLen
                        header[0] = buffer.getContent()[0];// 将读缓冲第一个存放
                        header[1] = dataReceive[0]; // 将dataRead第一个存放
                        expLen = ByteUtils.bytesToShort(header);
                        buffer.setExpectedLength(expLen);

                        rest = processChunk(remoteAddr, rest, bufferRemainLen,
                                expLen, off, dataReceive);
                        off = totalLength - rest;

                    } else {
                        int expLen = buffer.getExpectedLength(); // 获取读缓冲区已经记录的expLen
                        // Two or more bytes were saved. The length is parsed from them once and
                        // then kept in the buffer.
                        if (expLen <= 0) { // 如果未记录expLen
                            header[0] = buffer.getContent()[0];
                            header[1] = buffer.getContent()[1];
                            expLen = ByteUtils.bytesToShort(header);
                            buffer.setExpectedLength(expLen);
                        }
                        rest = processChunk(remoteAddr, rest, bufferRemainLen,
                                expLen, off, dataReceive);
                        off = totalLength - rest;
                    }
                } else { // 如果缓冲区中无数据
                    // A single byte cannot hold a whole length header, so it is saved and the call
                    // returns.
                    if (rest < 2) { // 如果dataRead剩余数据＜2个字节，放入缓冲区
                        byte[] remain = new byte[rest];
                        System.arraycopy(dataReceive, off, remain, 0, rest);
                        buffer.setRemaining(rest);
                        buffer.setContent(remain);
                        return;
                    } else { // 如果dataRead剩余数据≥2个字节，处理dataRead
                        header[0] = dataReceive[off];
                        header[1] = dataReceive[off + 1];

                        int expLen = ByteUtils.bytesToShort(header);
                        rest = processChunk(remoteAddr, rest, bufferRemainLen, expLen, off, dataReceive);
                        off = totalLength - rest;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an index past the end of a malformed frame, drops the rest of
            // this chunk and leaves the buffer as it was at that point.
            BmobLog.i("BTPReceiveDataHandler 异常：" + e.getMessage());
        }
    }

    /**
     * 使用记录的expLen，来读取dataRead.
     *
     * @param pSocket          当前会话地址
     * @param restReadLen      dataRead中未处理数据的长度
     * @param bufferRemainLen  buffer中未处理数据的长度（如果>0，将首先使用BufferData处理dataRead）
     * @param expLen           期望读的数据段长度（不包含头部）
     * @param offset           dataRead起始位置指针
     * @param readData        当前要处理的数据
     * @return 未处理数据
     */
    private int processChunk(SocketAddress pSocket, int restReadLen,
                             int bufferRemainLen, int expLen, int offset, byte[] readData) {
        // A frame is complete when saved and new bytes together cover the body plus its two-byte
        // header. Example: 3 saved bytes, rest 6 and expLen 7 give 9 >= 9.
        if (restReadLen + bufferRemainLen >= expLen + 2) {
            byte[] idBytes = new byte[2];

            byte[] data = new byte[expLen];
            // The body begins with the saved bytes that follow the header and continues from
            // offset in the new data.
            if (bufferRemainLen > 2) {
                for (int i = 0; i < bufferRemainLen - 2; i++) {
                    data[i] = buffer.getContent()[i + 2];
                }

                for (int i = 0; i < expLen - bufferRemainLen + 2; i++) {
                    data[i + bufferRemainLen - 2] = readData[i + offset];
                }
            } else {
                // With two or fewer bytes saved, the rest of the header is in readData, so the
                // body starts 2 - bufferRemainLen bytes past offset.
                for (int i = 0; i < expLen; i++) {
                    data[i] = readData[i + offset + 2 - bufferRemainLen];
                }
            }

            // 读ID
            idBytes[0] = data[0];
            idBytes[1] = data[1];
            short id = ByteUtils.bytesToShort(idBytes);
            BmobLog.i("接收到的ID：" + id);

            // 读Type
            byte commandType = data[2];
            BmobLog.i("接收到的commandType：" + commandType);

            // 读Content
            byte[] content = new byte[data.length - 2 - 1];
            // The content is the body after the id and type bytes, expLen - 3 bytes long.
            for (int i = 0; i < content.length; i++) {
                content[i] = data[i + 2 + 1];
            }

            // Clearing here also resets expectedLength, so the next frame's length is parsed
            // fresh.
            buffer.clear();
            // 帧已从缓冲区取出；处理出错时只跳过这一帧，其后的数据照常分帧
            try {
                // 创建message对象
                ResponsePacket message = new ResponsePacket(id,
                        CommandType.fromCode(commandType), content);
                // 根据消息类型生成对应的消息处理器
                CommandProcessor proc = registry.getProcessor(pSocket, id,
                        CommandType.fromCode(commandType));
                // Settings stored in RequestManager for this id and type are reused; otherwise new
                // settings are built with a null third argument. In both cases the message is
                // applied to them before processing.
                ConfigSettings states = requestManager.findSettings(id, CommandType.fromCode(commandType));
                if (states == null) {
                    states = new ConfigSettings(id, CommandType.fromCode(commandType),null);
                }
                states.apply(message);
                // 处理消息
                proc.process(context, socket, states);

                // 处理完消息后的清理工作
                if (proc.isFinished()) {// 如果处理器已经处理完毕
                    BmobLog.i("========================从处理队列中清除该命令===============================");
                    // A finished processor is dropped from the session, so a later frame with the
                    // same id gets a new one from the factory.
                    registry.removeProcessor(pSocket, proc.getCommandId());
                    proc.clear();
                }
            } catch (Exception e) {
                BmobLog.i("BTPReceiveDataHandler 异常：" + e.getMessage());
            }

            // 返回未处理数据的长度
            return restReadLen + bufferRemainLen - expLen - 2;
        } else {
            // Not enough bytes yet. The saved and new bytes are joined into a fresh buffer array
            // and 0 is returned so that onData stops until the next chunk; expectedLength keeps
            // whatever was already recorded.
            byte[] tempItemArray = new byte[restReadLen + bufferRemainLen];

            if (bufferRemainLen > 0) { // 如果缓冲区数据中有数据
                for (int i = 0; i < bufferRemainLen; i++) {
                    tempItemArray[i] = buffer.getContent()[i];
                }
            }

            for (int i = 0; i < restReadLen; i++) {
                tempItemArray[i + bufferRemainLen] = readData[i + offset];
            }

            buffer.setContent(tempItemArray);
            buffer.setRemaining(tempItemArray.length);

            return 0;
        }
    }
}
