/*
 * Defines the client and server plumbing for a remote command service with seven calls: a unary
 * listing call (Empty to CommandList), a streaming call that turns one Command into many Progress
 * messages, a unary ResultQuery to JSONResult query, a streaming Progress call with an Empty
 * request, a unary cancel taking an Execution, and a streaming LogMessage call paired with a unary
 * Empty to Empty call. Each call has one cached MethodDescriptor. The three client stubs and the
 * server base class all read these descriptors, so both sides agree on names, call types and
 * marshallers. On the server, bindService attaches each descriptor to a MethodHandlers object
 * tagged with an integer id. Its invoke switch sends the decoded request back to the matching
 * overridable method. getServiceDescriptor groups all seven descriptors and ties them to the
 * protobuf schema through descriptor suppliers.
 */
package no.dranorix.ocean.sima.runtime.service;

/**
 * The class holds only static members and nested types, and the private constructor keeps it from
 * being instantiated.
 */
public final class CommandServiceGrpc {

  private CommandServiceGrpc() {}

  /**
   * This full name prefixes every method name, so getCommands becomes
   * "no.dranorix.ocean.sima.runtime.service.CommandService/getCommands". The annotation strings
   * build the same text by hand with '/', so a change here must keep both forms equal.
   */
  public static final String SERVICE_NAME = "no.dranorix.ocean.sima.runtime.service.CommandService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList> getGetCommandsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getCommands",
      requestType = com.google.protobuf.Empty.class,
      responseType = no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList> getGetCommandsMethod() {
    // Double-checked locking on a volatile field. The fast path reads the field once into this
    // local. The second read inside the lock covers a thread that built the descriptor while this
    // one waited, so only one descriptor is ever stored and shared. Volatile ensures other threads
    // see a fully built object.
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList> getGetCommandsMethod;
    if ((getGetCommandsMethod = CommandServiceGrpc.getGetCommandsMethod) == null) {
      synchronized (CommandServiceGrpc.class) {
        if ((getGetCommandsMethod = CommandServiceGrpc.getGetCommandsMethod) == null) {
          // The UNARY type set here must agree with the helpers that use this descriptor:
          // asyncUnaryCall, blockingUnaryCall and futureUnaryCall. The marshallers get default
          // instances as prototypes for parsing incoming bytes. The schema supplier resolves the
          // protobuf method by its name "getCommands" only when asked.
          CommandServiceGrpc.getGetCommandsMethod = getGetCommandsMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "getCommands"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList.getDefaultInstance()))
              .setSchemaDescriptor(new CommandServiceMethodDescriptorSupplier("getCommands"))
              .build();
        }
      }
    }
    // Returning the local avoids a second read of the volatile field after it has been set.
    return getGetCommandsMethod;
  }

  /**
   * Cache for the runCommand descriptor, filled on the first call to the getter below and never
   * reset.
   */
  private static volatile io.grpc.MethodDescriptor<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command,
      no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> getRunCommandMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "runCommand",
      requestType = no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command.class,
      responseType = no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command,
      no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> getRunCommandMethod() {
    // Same lazy pattern as getGetCommandsMethod, but typed SERVER_STREAMING: one Command request
    // yields a sequence of Progress responses.
    io.grpc.MethodDescriptor<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command, no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> getRunCommandMethod;
    if ((getRunCommandMethod = CommandServiceGrpc.getRunCommandMethod) == null) {
      synchronized (CommandServiceGrpc.class) {
        if ((getRunCommandMethod = CommandServiceGrpc.getRunCommandMethod) == null) {
          // SERVER_STREAMING here requires the streaming helpers on both sides:
          // asyncServerStreamingCall on the server and asyncServerStreamingCall or
          // blockingServerStreamingCall on the client. The future stub therefore has no
          // runCommand.
          CommandServiceGrpc.getRunCommandMethod = getRunCommandMethod =
              io.grpc.MethodDescriptor.<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command, no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "runCommand"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress.getDefaultInstance()))
              .setSchemaDescriptor(new CommandServiceMethodDescriptorSupplier("runCommand"))
              .build();
        }
      }
    }
    return getRunCommandMethod;
  }

  /**
   * Cache for the unary ResultQuery to JSONResult descriptor.
   */
  private static volatile io.grpc.MethodDescriptor<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery,
      no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult> getGetWorkflowResultMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getWorkflowResult",
      requestType = no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery.class,
      responseType = no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery,
      no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult> getGetWorkflowResultMethod() {
    // Same double-checked pattern, guarded by the same class monitor as every other descriptor
    // getter in this class.
    io.grpc.MethodDescriptor<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery, no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult> getGetWorkflowResultMethod;
    if ((getGetWorkflowResultMethod = CommandServiceGrpc.getGetWorkflowResultMethod) == null) {
      synchronized (CommandServiceGrpc.class) {
        if ((getGetWorkflowResultMethod = CommandServiceGrpc.getGetWorkflowResultMethod) == null) {
          CommandServiceGrpc.getGetWorkflowResultMethod = getGetWorkflowResultMethod =
              io.grpc.MethodDescriptor.<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery, no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "getWorkflowResult"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult.getDefaultInstance()))
              .setSchemaDescriptor(new CommandServiceMethodDescriptorSupplier("getWorkflowResult"))
              .build();
        }
      }
    }
    return getGetWorkflowResultMethod;
  }

  /**
   * Cache for reconnect, which takes an empty request and streams the same Progress message type
   * that runCommand produces.
   */
  private static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> getReconnectMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "reconnect",
      requestType = com.google.protobuf.Empty.class,
      responseType = no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> getReconnectMethod() {
    // Same lazy pattern, again typed SERVER_STREAMING, so reconnect is absent from the future
    // stub.
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> getReconnectMethod;
    if ((getReconnectMethod = CommandServiceGrpc.getReconnectMethod) == null) {
      synchronized (CommandServiceGrpc.class) {
        if ((getReconnectMethod = CommandServiceGrpc.getReconnectMethod) == null) {
          CommandServiceGrpc.getReconnectMethod = getReconnectMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "reconnect"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress.getDefaultInstance()))
              .setSchemaDescriptor(new CommandServiceMethodDescriptorSupplier("reconnect"))
              .build();
        }
      }
    }
    return getReconnectMethod;
  }

  /**
   * Cache for cancelCommand, which sends an Execution message and receives an Empty reply.
   */
  private static volatile io.grpc.MethodDescriptor<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution,
      com.google.protobuf.Empty> getCancelCommandMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "cancelCommand",
      requestType = no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution,
      com.google.protobuf.Empty> getCancelCommandMethod() {
    // Unary descriptor. The Execution marshaller parses the request on the server, and the Empty
    // marshaller carries a reply with no fields.
    io.grpc.MethodDescriptor<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution, com.google.protobuf.Empty> getCancelCommandMethod;
    if ((getCancelCommandMethod = CommandServiceGrpc.getCancelCommandMethod) == null) {
      synchronized (CommandServiceGrpc.class) {
        if ((getCancelCommandMethod = CommandServiceGrpc.getCancelCommandMethod) == null) {
          CommandServiceGrpc.getCancelCommandMethod = getCancelCommandMethod =
              io.grpc.MethodDescriptor.<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "cancelCommand"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new CommandServiceMethodDescriptorSupplier("cancelCommand"))
              .build();
        }
      }
    }
    return getCancelCommandMethod;
  }

  /**
   * Cache for openLogStream, a server-streaming call whose request has no fields and whose
   * responses are LogMessage items.
   */
  private static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage> getOpenLogStreamMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "openLogStream",
      requestType = com.google.protobuf.Empty.class,
      responseType = no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage> getOpenLogStreamMethod() {
    // Built like the other streaming descriptors, so the server must bind it with
    // asyncServerStreamingCall.
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage> getOpenLogStreamMethod;
    if ((getOpenLogStreamMethod = CommandServiceGrpc.getOpenLogStreamMethod) == null) {
      synchronized (CommandServiceGrpc.class) {
        if ((getOpenLogStreamMethod = CommandServiceGrpc.getOpenLogStreamMethod) == null) {
          CommandServiceGrpc.getOpenLogStreamMethod = getOpenLogStreamMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "openLogStream"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage.getDefaultInstance()))
              .setSchemaDescriptor(new CommandServiceMethodDescriptorSupplier("openLogStream"))
              .build();
        }
      }
    }
    return getOpenLogStreamMethod;
  }

  /**
   * Cache for closeLogStream. Both its request and response are Empty, so the call carries no data
   * in either direction.
   */
  private static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.google.protobuf.Empty> getCloseLogStreamMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "closeLogStream",
      requestType = com.google.protobuf.Empty.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.google.protobuf.Empty> getCloseLogStreamMethod() {
    // Unary descriptor with the same Empty marshaller on both sides.
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, com.google.protobuf.Empty> getCloseLogStreamMethod;
    if ((getCloseLogStreamMethod = CommandServiceGrpc.getCloseLogStreamMethod) == null) {
      synchronized (CommandServiceGrpc.class) {
        if ((getCloseLogStreamMethod = CommandServiceGrpc.getCloseLogStreamMethod) == null) {
          CommandServiceGrpc.getCloseLogStreamMethod = getCloseLogStreamMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "closeLogStream"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new CommandServiceMethodDescriptorSupplier("closeLogStream"))
              .build();
        }
      }
    }
    return getCloseLogStreamMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static CommandServiceStub newStub(io.grpc.Channel channel) {
    // Each async stub wraps the given channel without opening a call. Every method invocation
    // later creates its own ClientCall with the stub's current CallOptions.
    return new CommandServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static CommandServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Blocking calls run on the caller's thread and return only when a response, or for streaming
    // calls the first message, is available.
    return new CommandServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static CommandServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Only the four unary calls appear on this stub, since a ListenableFuture can hold a single
    // response value.
    return new CommandServiceFutureStub(channel);
  }

  /**
   * Server-side base class. Subclasses override the calls they serve, and any call left alone
   * answers with an UNIMPLEMENTED status. bindService is final, so the routing from ids to methods
   * cannot be changed by a subclass.
   */
  public static abstract class CommandServiceImplBase implements io.grpc.BindableService {

    public void getCommands(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList> responseObserver) {
      // asyncUnimplementedUnaryCall ends the call by passing an UNIMPLEMENTED status error to the
      // observer, so a client sees a clean failure instead of a hang.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetCommandsMethod(), responseObserver);
    }

    public void runCommand(no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command request,
        io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> responseObserver) {
      // The streaming default uses the same helper: the client receives no Progress messages and
      // the stream ends at once with an UNIMPLEMENTED error.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRunCommandMethod(), responseObserver);
    }

    public void getWorkflowResult(no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery request,
        io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult> responseObserver) {
      // Default reply for a server that does not offer the ResultQuery call.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetWorkflowResultMethod(), responseObserver);
    }

    public void reconnect(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> responseObserver) {
      // Default for reconnect, which ends the Progress stream with UNIMPLEMENTED before any item
      // is sent.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getReconnectMethod(), responseObserver);
    }

    public void cancelCommand(no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // An implementation that overrides this must call onNext with an Empty and then onCompleted,
      // or the unary client waits until its deadline.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCancelCommandMethod(), responseObserver);
    }

    public void openLogStream(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage> responseObserver) {
      // Default for the log stream, which closes immediately with an UNIMPLEMENTED error.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getOpenLogStreamMethod(), responseObserver);
    }

    public void closeLogStream(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Default for closeLogStream, which also answers UNIMPLEMENTED when not overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCloseLogStreamMethod(), responseObserver);
    }

    /**
     * Each entry pairs a descriptor with a handler. The wrapper, asyncUnaryCall or
     * asyncServerStreamingCall, must match the descriptor's type, and the METHODID passed must
     * match the case in MethodHandlers.invoke. Building against getServiceDescriptor lets the
     * builder check that every described method gets exactly one handler. A new call therefore
     * needs a getter, an id, a switch case, an entry here and an entry in getServiceDescriptor.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getGetCommandsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList>(
                  this, METHODID_GET_COMMANDS)))
          .addMethod(
            getRunCommandMethod(),
            io.grpc.stub.ServerCalls.asyncServerStreamingCall(
              new MethodHandlers<
                no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command,
                no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress>(
                  this, METHODID_RUN_COMMAND)))
          .addMethod(
            getGetWorkflowResultMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery,
                no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult>(
                  this, METHODID_GET_WORKFLOW_RESULT)))
          .addMethod(
            getReconnectMethod(),
            io.grpc.stub.ServerCalls.asyncServerStreamingCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress>(
                  this, METHODID_RECONNECT)))
          .addMethod(
            getCancelCommandMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution,
                com.google.protobuf.Empty>(
                  this, METHODID_CANCEL_COMMAND)))
          .addMethod(
            getOpenLogStreamMethod(),
            io.grpc.stub.ServerCalls.asyncServerStreamingCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage>(
                  this, METHODID_OPEN_LOG_STREAM)))
          .addMethod(
            getCloseLogStreamMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                com.google.protobuf.Empty>(
                  this, METHODID_CLOSE_LOG_STREAM)))
          .build();
    }
  }

  /**
   * Callback-style client stub. AbstractStub's with-methods copy it through build with altered
   * CallOptions, so an existing stub is never changed in place.
   */
  public static final class CommandServiceStub extends io.grpc.stub.AbstractStub<CommandServiceStub> {
    private CommandServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private CommandServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this to make the configured copy, for example when a deadline is added,
     * keeping both the channel and the new options.
     */
    @java.lang.Override
    protected CommandServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new CommandServiceStub(channel, callOptions);
    }

    public void getCommands(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList> responseObserver) {
      // Returns at once. The single CommandList reaches responseObserver.onNext, followed by
      // onCompleted, or onError with the failure status.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetCommandsMethod(), getCallOptions()), request, responseObserver);
    }

    public void runCommand(no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command request,
        io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> responseObserver) {
      // Returns at once, then delivers each Progress message through onNext until the server
      // completes the stream or it fails.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getRunCommandMethod(), getCallOptions()), request, responseObserver);
    }

    public void getWorkflowResult(no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery request,
        io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult> responseObserver) {
      // Async unary call. The JSONResult or the error status arrives later through the observer.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetWorkflowResultMethod(), getCallOptions()), request, responseObserver);
    }

    public void reconnect(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> responseObserver) {
      // Opens a new server stream of Progress messages with an empty request, delivered through
      // the observer like runCommand.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getReconnectMethod(), getCallOptions()), request, responseObserver);
    }

    public void cancelCommand(no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Sends the Execution and reports completion or failure through the observer. The Empty
      // reply carries no data.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCancelCommandMethod(), getCallOptions()), request, responseObserver);
    }

    public void openLogStream(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage> responseObserver) {
      // Log messages arrive through onNext for as long as the server keeps the stream open.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getOpenLogStreamMethod(), getCallOptions()), request, responseObserver);
    }

    public void closeLogStream(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Unary call whose only useful outcome is completion or an error status.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCloseLogStreamMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking stub. Unary methods return the response or throw StatusRuntimeException, and
   * streaming methods return an Iterator that blocks on each step.
   */
  public static final class CommandServiceBlockingStub extends io.grpc.stub.AbstractStub<CommandServiceBlockingStub> {
    private CommandServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private CommandServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected CommandServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Copies the stub with new options, as in the async stub.
      return new CommandServiceBlockingStub(channel, callOptions);
    }

    public no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList getCommands(com.google.protobuf.Empty request) {
      // Blocks the calling thread until the CommandList arrives. A failing status, including a
      // passed deadline, is thrown as StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetCommandsMethod(), getCallOptions(), request);
    }

    public java.util.Iterator<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> runCommand(
        no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command request) {
      // Returns once the call has started. Each hasNext or next blocks for the next Progress, and
      // a stream ending in error surfaces as StatusRuntimeException from the iterator.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getRunCommandMethod(), getCallOptions(), request);
    }

    public no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult getWorkflowResult(no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery request) {
      // Blocks until the JSONResult arrives or throws on a failing status.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetWorkflowResultMethod(), getCallOptions(), request);
    }

    public java.util.Iterator<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress> reconnect(
        com.google.protobuf.Empty request) {
      // Same iterator behaviour as runCommand, over the stream opened with an empty request.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getReconnectMethod(), getCallOptions(), request);
    }

    public com.google.protobuf.Empty cancelCommand(no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution request) {
      // Blocks until the server acknowledges with an Empty, or throws on failure.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCancelCommandMethod(), getCallOptions(), request);
    }

    public java.util.Iterator<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage> openLogStream(
        com.google.protobuf.Empty request) {
      // The iterator yields LogMessage items until the server ends the stream, with each step
      // waiting on the network.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getOpenLogStreamMethod(), getCallOptions(), request);
    }

    public com.google.protobuf.Empty closeLogStream(com.google.protobuf.Empty request) {
      // Blocks until the Empty reply or a failure arrives.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCloseLogStreamMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future-style stub for the unary calls only. Each result is a ListenableFuture that completes
   * with the response or fails with the call's status.
   */
  public static final class CommandServiceFutureStub extends io.grpc.stub.AbstractStub<CommandServiceFutureStub> {
    private CommandServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private CommandServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected CommandServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Copies the stub with new options, as the other stubs do.
      return new CommandServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList> getCommands(
        com.google.protobuf.Empty request) {
      // The future fails with StatusRuntimeException on a non-OK status, and cancelling the future
      // also cancels the underlying call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetCommandsMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult> getWorkflowResult(
        no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery request) {
      // Future that completes with the JSONResult for the query.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetWorkflowResultMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> cancelCommand(
        no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution request) {
      // The future completes with an Empty once the server has handled the Execution.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCancelCommandMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> closeLogStream(
        com.google.protobuf.Empty request) {
      // The future completes when the server replies to the call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCloseLogStreamMethod(), getCallOptions()), request);
    }
  }

  /**
   * Ids used only inside this class to route server calls. Each must be distinct and appear both
   * in bindService and in the switch in MethodHandlers.invoke.
   */
  private static final int METHODID_GET_COMMANDS = 0;
  private static final int METHODID_RUN_COMMAND = 1;
  private static final int METHODID_GET_WORKFLOW_RESULT = 2;
  private static final int METHODID_RECONNECT = 3;
  private static final int METHODID_CANCEL_COMMAND = 4;
  private static final int METHODID_OPEN_LOG_STREAM = 5;
  private static final int METHODID_CLOSE_LOG_STREAM = 6;

  /**
   * One handler class implements all four ServerCalls interfaces, so one type can serve any call
   * kind. The wrapper chosen in bindService decides which invoke overload gRPC calls.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Back-reference to the user's implementation. The handler keeps no state besides this and the
     * id.
     */
    private final CommandServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(CommandServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Serves both unary and server-streaming calls, since both start from one request. The casts
     * are unchecked and are correct only because bindService pairs each id with a descriptor of
     * the same request and response types.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For example, a runCommand request arrives with methodId 1 and is cast to Command, with the
      // observer cast to carry Progress.
      switch (methodId) {
        case METHODID_GET_COMMANDS:
          serviceImpl.getCommands((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList>) responseObserver);
          break;
        case METHODID_RUN_COMMAND:
          serviceImpl.runCommand((no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command) request,
              (io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress>) responseObserver);
          break;
        case METHODID_GET_WORKFLOW_RESULT:
          serviceImpl.getWorkflowResult((no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery) request,
              (io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult>) responseObserver);
          break;
        case METHODID_RECONNECT:
          serviceImpl.reconnect((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress>) responseObserver);
          break;
        case METHODID_CANCEL_COMMAND:
          serviceImpl.cancelCommand((no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_OPEN_LOG_STREAM:
          serviceImpl.openLogStream((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage>) responseObserver);
          break;
        case METHODID_CLOSE_LOG_STREAM:
          serviceImpl.closeLogStream((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        default:
          // An id outside 0 to 6 can only come from a mismatch inside this class, so it fails
          // loudly.
          throw new AssertionError();
      }
    }

    /**
     * Used for client-streaming and bidirectional calls. None of the seven calls is of these
     * kinds, so every id reaches the default and throws.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Links gRPC descriptors to the protobuf schema. The file descriptor comes from
   * RuntimeServiceProto, and the service is looked up by the simple name "CommandService".
   */
  private static abstract class CommandServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    CommandServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null if the proto file has no service of that name, so this
      // string must match the proto definition.
      return getFileDescriptor().findServiceByName("CommandService");
    }
  }

  /**
   * File-level supplier attached to the whole service descriptor. It adds nothing to the base
   * lookups.
   */
  private static final class CommandServiceFileDescriptorSupplier
      extends CommandServiceBaseDescriptorSupplier {
    CommandServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method supplier attached to each MethodDescriptor, so tools can find the protobuf
   * definition of a single call.
   */
  private static final class CommandServiceMethodDescriptorSupplier
      extends CommandServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    CommandServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The stored name must match the proto method name exactly, for example "runCommand".
      // Otherwise findMethodByName returns null.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Lazily built and shared service descriptor, published through volatile like the method
   * descriptors.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked locking on the class monitor. The nested getters take that same
   * monitor again, which is allowed because Java monitors are reentrant.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (CommandServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // The ServiceDescriptor builder checks that each added method belongs to SERVICE_NAME
          // and that no name is repeated, so every getter must use the same service name.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new CommandServiceFileDescriptorSupplier())
              .addMethod(getGetCommandsMethod())
              .addMethod(getRunCommandMethod())
              .addMethod(getGetWorkflowResultMethod())
              .addMethod(getReconnectMethod())
              .addMethod(getCancelCommandMethod())
              .addMethod(getOpenLogStreamMethod())
              .addMethod(getCloseLogStreamMethod())
              .build();
        }
      }
    }
    // Returns the local copy, which is either the cached descriptor or the one just built under
    // the lock.
    return result;
  }
}
