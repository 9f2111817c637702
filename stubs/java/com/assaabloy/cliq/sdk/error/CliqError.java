// Stand-in for the common shape of the CLIQ SDK's error classes (see com.assaabloy.cliq.sdk.CliqConnectSdk):
// a type, and the key's own answer when the key refused the command (null for radio or server errors).
package com.assaabloy.cliq.sdk.error;

public abstract class CliqError<T extends Enum<T>> {

    public static final class CommandResponse {
        private final String status;

        CommandResponse(String status) {
            this.status = status;
        }

        public String toShortString() {
            return "key answered " + status;
        }
    }

    private final String operation;
    private final T type;
    private final CommandResponse commandResponse;

    protected CliqError(String operation, T type) {
        this.operation = operation;
        this.type = type;
        boolean answeredByKey = type.name().startsWith("PIN_") || type.name().equals("COMMAND_FAILED");
        this.commandResponse = answeredByKey ? new CommandResponse(type.name()) : null;
    }

    public T getType() {
        return type;
    }

    public CommandResponse getCommandResponse() {
        return commandResponse;
    }

    String operation() {
        return operation;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + "}";
    }
}
