/*
 * gRPC endpoint that forwards both send calls to MessageService and answers with the int it
 * returns, wrapped in Int32Value. Both calls go through reply, which turns a
 * ParamsValidationException into an INVALID_ARGUMENT status instead of a value.
 */
package com.gitee.solbetix.websocket.service;

import com.gitee.solbetix.core.jaxrs.ParamsValidationException;
import com.google.protobuf.Int32Value;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.function.IntSupplier;

import solbetix.websocket.protobuf.ChannelMsgReq;
import solbetix.websocket.protobuf.ChannelUserMsgReq;
import solbetix.websocket.protobuf.MessageServiceGrpc;

/**
 * 消息发送的gRPC服务.
 */
@Dependent
public class MessageGrpcService extends MessageServiceGrpc.MessageServiceImplBase {

  @Inject
  MessageService messageService;

  @Override
  public void sendChannelMsg(ChannelMsgReq req, StreamObserver<Int32Value> observer) {
    reply(() -> messageService.sendChannelMsg(req), observer);
  }

  @Override
  public void sendChannelUserMsg(ChannelUserMsgReq req, StreamObserver<Int32Value> observer) {
    reply(() -> messageService.sendChannelUserMsg(req), observer);
  }

  /**
   * 返回推送个数, 参数错误时返回INVALID_ARGUMENT.
   */
  private void reply(IntSupplier send, StreamObserver<Int32Value> observer) {
    int count;
    // Only ParamsValidationException is mapped here; any other exception escapes to gRPC, which
    // reports it as UNKNOWN.
    try {
      count = send.getAsInt();
    } catch (ParamsValidationException ex) {
      // The test for a repeated requestId expects this INVALID_ARGUMENT status with the exception
      // text as its description.
      observer.onError(Status.INVALID_ARGUMENT.withDescription(ex.getMessage())
          .asRuntimeException());
      // Returning here matters: calling onNext or onCompleted after onError on the same observer
      // is not allowed.
      return;
    }
    // A unary call needs exactly one value followed by completion.
    observer.onNext(Int32Value.of(count));
    observer.onCompleted();
  }
}
