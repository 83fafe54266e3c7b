/*
 * Client and server bindings for the TrustKeyManager service, which has one unary method,
 * generate, that takes a TrustMetaInfo and returns a Key. The method and service descriptors are
 * built lazily, once each, and cached in volatile fields. The four client stubs all call through
 * the same method descriptor over a Channel and differ only in calling style: callback, blocking
 * or future. On the server, bindService wraps an AsyncService in MethodHandlers, which routes each
 * incoming call to the service by a numeric method id. Descriptor suppliers link both descriptors
 * to the protobuf schema held by Trustkey.
 */
package com.zoho.grpc.authentication;

@io.grpc.stub.annotations.GrpcGenerated
public final class TrustKeyManagerGrpc {

  /**
   * Private, so the class serves only as a holder of static members.
   */
  private TrustKeyManagerGrpc() {}

  /**
   * Fully qualified name; each method's full name is this plus "/" plus the method name.
   */
  public static final java.lang.String SERVICE_NAME = "com.zoho.grpc.authentication.TrustKeyManager";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<TrustMetaInfo,
      Key> getGenerateMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "generate",
      requestType = TrustMetaInfo.class,
      responseType = Key.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<TrustMetaInfo,
      Key> getGenerateMethod() {
    // Double-checked locking: the unsynchronized read is the fast path once the descriptor exists.
    // The second read inside the lock stops two threads from building different instances, and the
    // volatile field publishes the built object safely to other threads.
    io.grpc.MethodDescriptor<TrustMetaInfo, Key> getGenerateMethod;
    if ((getGenerateMethod = TrustKeyManagerGrpc.getGenerateMethod) == null) {
      synchronized (TrustKeyManagerGrpc.class) {
        if ((getGenerateMethod = TrustKeyManagerGrpc.getGenerateMethod) == null) {
          TrustKeyManagerGrpc.getGenerateMethod = getGenerateMethod =
              io.grpc.MethodDescriptor.<TrustMetaInfo, Key>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "generate"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  TrustMetaInfo.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Key.getDefaultInstance()))
              .setSchemaDescriptor(new TrustKeyManagerMethodDescriptorSupplier("generate"))
              .build();
        }
      }
    }
    return getGenerateMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static TrustKeyManagerStub newStub(io.grpc.Channel channel) {
    // Each factory method gives AbstractStub a small factory so it can create the right stub type
    // over the channel with default call options.
    io.grpc.stub.AbstractStub.StubFactory<TrustKeyManagerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TrustKeyManagerStub>() {
        @java.lang.Override
        public TrustKeyManagerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TrustKeyManagerStub(channel, callOptions);
        }
      };
    return TrustKeyManagerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static TrustKeyManagerBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<TrustKeyManagerBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TrustKeyManagerBlockingV2Stub>() {
        @java.lang.Override
        public TrustKeyManagerBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TrustKeyManagerBlockingV2Stub(channel, callOptions);
        }
      };
    return TrustKeyManagerBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static TrustKeyManagerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<TrustKeyManagerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TrustKeyManagerBlockingStub>() {
        @java.lang.Override
        public TrustKeyManagerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TrustKeyManagerBlockingStub(channel, callOptions);
        }
      };
    return TrustKeyManagerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static TrustKeyManagerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<TrustKeyManagerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TrustKeyManagerFutureStub>() {
        @java.lang.Override
        public TrustKeyManagerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TrustKeyManagerFutureStub(channel, callOptions);
        }
      };
    return TrustKeyManagerFutureStub.newStub(factory, channel);
  }

  public interface AsyncService {

    default void generate(TrustMetaInfo request,
        io.grpc.stub.StreamObserver<Key> responseObserver) {
      // A server that does not override generate answers every call with an UNIMPLEMENTED status
      // instead of failing.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGenerateMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service TrustKeyManager.
   */
  public static abstract class TrustKeyManagerImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final, so every subclass is registered through the same method table that bindService
     * builds.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return TrustKeyManagerGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service TrustKeyManager.
   */
  public static final class TrustKeyManagerStub
      extends io.grpc.stub.AbstractAsyncStub<TrustKeyManagerStub> {
    private TrustKeyManagerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build whenever a with-style option method returns a copy, so the copy
     * keeps the concrete stub type and its new call options.
     */
    @java.lang.Override
    protected TrustKeyManagerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TrustKeyManagerStub(channel, callOptions);
    }

    public void generate(TrustMetaInfo request,
        io.grpc.stub.StreamObserver<Key> responseObserver) {
      // Returns at once; the reply or error arrives later on responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGenerateMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service TrustKeyManager.
   */
  public static final class TrustKeyManagerBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<TrustKeyManagerBlockingV2Stub> {
    private TrustKeyManagerBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TrustKeyManagerBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TrustKeyManagerBlockingV2Stub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the reply arrives; a failed call surfaces as a
     * StatusRuntimeException.
     */
    public Key generate(TrustMetaInfo request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGenerateMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service TrustKeyManager.
   */
  public static final class TrustKeyManagerBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<TrustKeyManagerBlockingStub> {
    private TrustKeyManagerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TrustKeyManagerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TrustKeyManagerBlockingStub(channel, callOptions);
    }

    /**
     * Behaves the same as the V2 stub for this unary method; the two blocking stubs would differ
     * only for streaming methods, and this service has none.
     */
    public Key generate(TrustMetaInfo request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGenerateMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service TrustKeyManager.
   */
  public static final class TrustKeyManagerFutureStub
      extends io.grpc.stub.AbstractFutureStub<TrustKeyManagerFutureStub> {
    private TrustKeyManagerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TrustKeyManagerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TrustKeyManagerFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<Key> generate(
        TrustMetaInfo request) {
      // Returns a future that completes with the reply, or fails with the call's error.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGenerateMethod(), getCallOptions()), request);
    }
  }

  /**
   * Method id that MethodHandlers switches on; a new RPC needs its own id here and a matching case
   * in both invoke methods.
   */
  private static final int METHODID_GENERATE = 0;

  /**
   * One handler class covers every call shape, and the method id chosen in bindService decides
   * which service method it forwards to.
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
      // Casts are sound only because bindService pairs METHODID_GENERATE with the TrustMetaInfo
      // and Key descriptor.
      switch (methodId) {
        case METHODID_GENERATE:
          serviceImpl.generate((TrustMetaInfo) request,
              (io.grpc.stub.StreamObserver<Key>) responseObserver);
          break;
        default:
          // Reached only if a handler was built with an id that has no case, which bindService
          // does not do.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Streaming entry point; no method id maps to a client-streaming or bidirectional method, so
      // every call throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Registers generate under the shared service descriptor. The descriptor names must match the
   * registered methods, or building the definition fails.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getGenerateMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              TrustMetaInfo,
              Key>(
                service, METHODID_GENERATE)))
        .build();
  }

  private static abstract class TrustKeyManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    TrustKeyManagerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Schema of the proto file that declares the service; findServiceByName and findMethodByName
      // below look up entries within it.
      return Trustkey.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("TrustKeyManager");
    }
  }

  private static final class TrustKeyManagerFileDescriptorSupplier
      extends TrustKeyManagerBaseDescriptorSupplier {
    TrustKeyManagerFileDescriptorSupplier() {}
  }

  private static final class TrustKeyManagerMethodDescriptorSupplier
      extends TrustKeyManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    TrustKeyManagerMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolved on each call, so it depends on the method name passed in at construction matching
      // the proto.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Same lazy, volatile, double-checked scheme as the method descriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (TrustKeyManagerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Calls getGenerateMethod, so the service descriptor and each service definition share
          // the same method descriptor instance.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new TrustKeyManagerFileDescriptorSupplier())
              .addMethod(getGenerateMethod())
              .build();
        }
      }
    }
    return result;
  }
}
