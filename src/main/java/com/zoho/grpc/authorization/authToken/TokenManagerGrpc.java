/*
 * Client stubs and a server binding for the unary getJWTToken RPC of the TokenManager service,
 * which takes a Token message and returns an AuthorizationToken. The method descriptor and the
 * service descriptor are each built lazily, at most once, behind double-checked locking on the
 * class, and then shared by every stub and by bindService. A client picks one of three stub
 * factories over a Channel, and each stub opens its call with that shared descriptor and its own
 * CallOptions. On the server side, bindService routes incoming calls through MethodHandlers, which
 * dispatches on an integer method id to the AsyncService implementation.
 */
package com.zoho.grpc.authorization.authToken;

@io.grpc.stub.annotations.GrpcGenerated
public final class TokenManagerGrpc {

  private TokenManagerGrpc() {}

  /**
   * Fully qualified service name; a method's full name is this plus '/' and the method name, so
   * both peers must use the same string or calls will not be routed.
   */
  public static final java.lang.String SERVICE_NAME = "com.zoho.grpc.authorization.authToken.TokenManager";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.zoho.grpc.authorization.authToken.Token,
      com.zoho.grpc.authorization.authToken.AuthorizationToken> getGetJWTTokenMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getJWTToken",
      requestType = com.zoho.grpc.authorization.authToken.Token.class,
      responseType = com.zoho.grpc.authorization.authToken.AuthorizationToken.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.zoho.grpc.authorization.authToken.Token,
      com.zoho.grpc.authorization.authToken.AuthorizationToken> getGetJWTTokenMethod() {
    // Copies the volatile field into a local so the common path does a single volatile read;
    // volatile also keeps other threads from seeing a partly built descriptor.
    io.grpc.MethodDescriptor<com.zoho.grpc.authorization.authToken.Token, com.zoho.grpc.authorization.authToken.AuthorizationToken> getGetJWTTokenMethod;
    if ((getGetJWTTokenMethod = TokenManagerGrpc.getGetJWTTokenMethod) == null) {
      synchronized (TokenManagerGrpc.class) {
        // Checked again under the class lock because another thread may have built the descriptor
        // between the first check and taking the lock; without this, two different descriptors
        // could be published.
        if ((getGetJWTTokenMethod = TokenManagerGrpc.getGetJWTTokenMethod) == null) {
          // Both marshallers use the messages' default instances as prototypes for parsing, and
          // the schema supplier lets reflection look up the proto method by the same "getJWTToken"
          // string.
          TokenManagerGrpc.getGetJWTTokenMethod = getGetJWTTokenMethod =
              io.grpc.MethodDescriptor.<com.zoho.grpc.authorization.authToken.Token, com.zoho.grpc.authorization.authToken.AuthorizationToken>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "getJWTToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zoho.grpc.authorization.authToken.Token.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zoho.grpc.authorization.authToken.AuthorizationToken.getDefaultInstance()))
              .setSchemaDescriptor(new TokenManagerMethodDescriptorSupplier("getJWTToken"))
              .build();
        }
      }
    }
    return getGetJWTTokenMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static TokenManagerStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets the base class create the stub; copies made later through the
    // stub's with-style methods go through build instead.
    io.grpc.stub.AbstractStub.StubFactory<TokenManagerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TokenManagerStub>() {
        @java.lang.Override
        public TokenManagerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TokenManagerStub(channel, callOptions);
        }
      };
    // This static factory from AbstractStub invokes the factory above with default CallOptions.
    return TokenManagerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static TokenManagerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<TokenManagerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TokenManagerBlockingStub>() {
        @java.lang.Override
        public TokenManagerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TokenManagerBlockingStub(channel, callOptions);
        }
      };
    return TokenManagerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static TokenManagerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<TokenManagerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TokenManagerFutureStub>() {
        @java.lang.Override
        public TokenManagerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TokenManagerFutureStub(channel, callOptions);
        }
      };
    return TokenManagerFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side contract; the default body answers every call with an UNIMPLEMENTED status, so an
   * implementation need only override the methods it supports.
   */
  public interface AsyncService {

    default void getJWTToken(com.zoho.grpc.authorization.authToken.Token request,
        io.grpc.stub.StreamObserver<com.zoho.grpc.authorization.authToken.AuthorizationToken> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetJWTTokenMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service TokenManager.
   */
  public static abstract class TokenManagerImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final so subclasses cannot change how the service is registered; it passes this instance to
     * the static bindService.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return TokenManagerGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service TokenManager.
   */
  public static final class TokenManagerStub
      extends io.grpc.stub.AbstractAsyncStub<TokenManagerStub> {
    private TokenManagerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TokenManagerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TokenManagerStub(channel, callOptions);
    }

    public void getJWTToken(com.zoho.grpc.authorization.authToken.Token request,
        io.grpc.stub.StreamObserver<com.zoho.grpc.authorization.authToken.AuthorizationToken> responseObserver) {
      // Returns at once; the single response, or the error, is delivered later to
      // responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetJWTTokenMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service TokenManager.
   */
  public static final class TokenManagerBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<TokenManagerBlockingStub> {
    private TokenManagerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TokenManagerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TokenManagerBlockingStub(channel, callOptions);
    }

    public com.zoho.grpc.authorization.authToken.AuthorizationToken getJWTToken(com.zoho.grpc.authorization.authToken.Token request) {
      // Blocks the calling thread until the one response arrives; a failed call is thrown as a
      // StatusRuntimeException instead of being returned.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetJWTTokenMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service TokenManager.
   */
  public static final class TokenManagerFutureStub
      extends io.grpc.stub.AbstractFutureStub<TokenManagerFutureStub> {
    private TokenManagerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TokenManagerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TokenManagerFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.zoho.grpc.authorization.authToken.AuthorizationToken> getJWTToken(
        com.zoho.grpc.authorization.authToken.Token request) {
      // The returned future completes with the response or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetJWTTokenMethod(), getCallOptions()), request);
    }
  }

  /**
   * Id that MethodHandlers switches on; each RPC registered in bindService needs its own distinct
   * id and a matching case in the switch.
   */
  private static final int METHODID_GET_JWTTOKEN = 0;

  /**
   * One class implements all four handler shapes so that each shape can dispatch by id through its
   * own switch; bindService wires up only the unary shape.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // An id with no case throws AssertionError, which can happen only if an id is registered
      // without a case added here.
      switch (methodId) {
        case METHODID_GET_JWTTOKEN:
          serviceImpl.getJWTToken((com.zoho.grpc.authorization.authToken.Token) request,
              (io.grpc.stub.StreamObserver<com.zoho.grpc.authorization.authToken.AuthorizationToken>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The service has no streaming methods, so this streaming entry point has no valid id and
      // throws for every call.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    // Pairs the shared method descriptor with a unary handler carrying METHODID_GET_JWTTOKEN, so
    // incoming getJWTToken calls reach service.getJWTToken.
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getGetJWTTokenMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.zoho.grpc.authorization.authToken.Token,
              com.zoho.grpc.authorization.authToken.AuthorizationToken>(
                service, METHODID_GET_JWTTOKEN)))
        .build();
  }

  private static abstract class TokenManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    TokenManagerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.zoho.grpc.authorization.authToken.TokenManagerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null when the file descriptor has no service of that name.
      return getFileDescriptor().findServiceByName("TokenManager");
    }
  }

  private static final class TokenManagerFileDescriptorSupplier
      extends TokenManagerBaseDescriptorSupplier {
    TokenManagerFileDescriptorSupplier() {}
  }

  private static final class TokenManagerMethodDescriptorSupplier
      extends TokenManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    TokenManagerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks the method up by the name passed at construction, so that string must equal the
      // proto method name.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Built lazily by getServiceDescriptor with the same double-checked locking as the method
   * descriptor field.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (TokenManagerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Adds the descriptor returned by getGetJWTTokenMethod, so this object and bindService
          // share the same method descriptor instance.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new TokenManagerFileDescriptorSupplier())
              .addMethod(getGetJWTTokenMethod())
              .build();
        }
      }
    }
    return result;
  }
}
