/*
 * Routes a serialized orchestration command to a flow-specific sub-parser. parse first validates
 * the string as an orchestration command and requires version 1. selectParser then reads the
 * command type byte through a CommandReader, handles codes 21 and 28 directly, and maps every
 * other code through flowTypeOfCode to one of the protected factory methods. A rejected
 * validation, a wrong version or an unmapped code each becomes an OrchestrationParsingException
 * with its own error code, and parse rethrows every failure through sneakyThrow. The only state is
 * the gateway given to the constructor, which most created parsers share.
 */
package com.cyvevex.orchestration.commandserializer.parsers;

import com.cyvevex.orchestration.client.obfuscated.CommandGateway;
import com.cyvevex.orchestration.client.obfuscated.CommandParser;
import com.cyvevex.orchestration.client.obfuscated.EmptyCommand;
import com.cyvevex.orchestration.client.obfuscated.FieldValidator;
import com.cyvevex.orchestration.client.obfuscated.FlowNames;
import com.cyvevex.orchestration.client.obfuscated.ParsedCommand;
import com.cyvevex.orchestration.client.obfuscated.ParsingError;
import com.cyvevex.orchestration.commandserializer.exceptions.FieldType;
import com.cyvevex.orchestration.commandserializer.exceptions.OrchestrationParsingException;
import com.cyvevex.orchestration.commandserializer.exceptions.SerializerRuntimeException;

public class GeneralOrchestrationCommandParser implements CommandParser {

    /**
     * UNKNOWN is what flowTypeOfCode returns for every code it does not list, and selectParser has
     * no branch for it.
     */
    protected enum OrchestrationCommandFlowTypes {
        UNKNOWN, ACTIVATION, REMOTE_AUTHENTICATION, REMOTE_TRANSACTION_VALIDATION, CHECK_SESSION_STATUS, NOTIFICATION_REGISTRATION, AUTHENTICATION_VALIDATION
    }

    /**
     * getCommandType returns a signed byte, so a wire value above 127 arrives negative, matches no
     * case in flowTypeOfCode and resolves to UNKNOWN.
     */
    private static OrchestrationCommandFlowTypes resolveFlowType(CommandReader reader) {
        final byte type = reader.getCommandType();

        return GeneralOrchestrationCommandParser.flowTypeOfCode(type);
    }

    /**
     * Several wire codes share one flow. For example, codes 1 to 8 all select activation. Codes
     * not listed here, such as 13, give UNKNOWN.
     */
    protected static OrchestrationCommandFlowTypes flowTypeOfCode(byte code) {
        switch (code) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return OrchestrationCommandFlowTypes.ACTIVATION;
            case 9:
            case 10:
                return OrchestrationCommandFlowTypes.REMOTE_AUTHENTICATION;
            case 11:
            case 12:
                return OrchestrationCommandFlowTypes.REMOTE_TRANSACTION_VALIDATION;
            case 16:
            case 27:
                return OrchestrationCommandFlowTypes.AUTHENTICATION_VALIDATION;
            case 23:
            case 26:
                return OrchestrationCommandFlowTypes.CHECK_SESSION_STATUS;
            case 17:
                return OrchestrationCommandFlowTypes.NOTIFICATION_REGISTRATION;
            default:
                return OrchestrationCommandFlowTypes.UNKNOWN;
        }
    }

    /**
     * CHECK_SESSION_STATUS and UNKNOWN have no flow name and return null.
     */
    protected static String getFlowName(OrchestrationCommandFlowTypes flow) {
        // Starts as null so that any flow without a case, including CHECK_SESSION_STATUS and
        // UNKNOWN, falls through the default and returns null; a null flow makes the enum switch
        // throw NullPointerException.
        String flowName = null;
        switch (flow) {
            case REMOTE_AUTHENTICATION:
                flowName = FlowNames.REMOTE_AUTHENTICATION;
                break;
            case REMOTE_TRANSACTION_VALIDATION:
                flowName = FlowNames.REMOTE_TRANSACTION_VALIDATION;
                break;
            case ACTIVATION:
                flowName = FlowNames.ACTIVATION;
                break;
            case NOTIFICATION_REGISTRATION:
                flowName = FlowNames.NOTIFICATION_REGISTRATION;
                break;
            case AUTHENTICATION_VALIDATION:
                flowName = FlowNames.AUTHENTICATION_VALIDATION;
                break;
            default:
                break;
        }
        return flowName;
    }

    /**
     * This gateway is passed to every sub-parser except SessionStatusParser and PingCommandParser.
     */
    public GeneralOrchestrationCommandParser(CommandGateway commandGateway) {
        this.commandGateway = commandGateway;
    }

    @Override
    public ParsedCommand parse(String serializedCommand) {
        try {
            try {
                // A SerializerRuntimeException from validation is rethrown unchanged, while any
                // other exception is wrapped as parsing error 0.
                FieldValidator.validate(serializedCommand, FieldType.ORCHESTRATION_COMMAND);
            } catch (SerializerRuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new OrchestrationParsingException(new ParsingError(0, e));
            }

            // Only version 1 is accepted; any other value is reported as parsing error 2 before a
            // parser is chosen.
            if(CommandReader.detectVersion(serializedCommand) != 1) {
                throw new OrchestrationParsingException(new ParsingError(2, new IllegalArgumentException(decodeMessage())));
            }

            // Reached only after validation passes and the version equals 1.
            return parseCommand(serializedCommand);
        } catch (Throwable t) {
            // Every throwable from the block, including the OrchestrationParsingException raised
            // here or by a sub-parser, leaves parse through sneakyThrow unwrapped, although parse
            // declares no checked exception.
            throw sneakyThrow(t);
        }
    }

    private ParsedCommand parseCommand(String serializedCommand) throws OrchestrationParsingException {
        // A new reader and a new sub-parser are built for every call, so no parser state carries
        // over between commands.
        CommandParser parser = selectParser(new CommandReader(serializedCommand));
        return parseWith(serializedCommand, parser);
    }

    private CommandParser selectParser(CommandReader commandReader) throws OrchestrationParsingException {
        CommandParser parser = null;

        // Codes 21 and 28 must be tested before the flow lookup, because flowTypeOfCode maps both
        // to UNKNOWN and they would otherwise end in the unknown-type error.
        if(commandReader.getCommandType() == 21) {
            parser = createDefaultParser();
        } else if (commandReader.getCommandType() == 28) {
            parser = new PingCommandParser();
        } else {
            // For example, code 26 resolves to CHECK_SESSION_STATUS and gets a
            // SessionStatusParser, while code 13 resolves to UNKNOWN, leaves parser null and is
            // reported below as "Unknown command type 13".
            final OrchestrationCommandFlowTypes flow = resolveFlowType(commandReader);
            if (flow == OrchestrationCommandFlowTypes.REMOTE_AUTHENTICATION) {
                parser = createRemoteAuthenticationParser();
            } else if (flow == OrchestrationCommandFlowTypes.REMOTE_TRANSACTION_VALIDATION) {
                parser = createRemoteTransactionParser();
            } else if (flow == OrchestrationCommandFlowTypes.ACTIVATION) {
                parser = createActivationParser();
            } else if (flow == OrchestrationCommandFlowTypes.NOTIFICATION_REGISTRATION) {
                parser = createNotificationParser();
            } else if (flow == OrchestrationCommandFlowTypes.CHECK_SESSION_STATUS) {
                parser = createSessionStatusParser();
            } else if (flow == OrchestrationCommandFlowTypes.AUTHENTICATION_VALIDATION) {
                parser = createAuthenticationValidationParser();
            }
        }
        // A code that maps to no flow has no parser.
        if (parser == null) {
            // Uses error code 0, the same code as a validation failure, so the message text is
            // what tells the two cases apart.
            throw new OrchestrationParsingException(new ParsingError(0, new IllegalArgumentException("Unknown command type " + commandReader.getCommandType())));
        }
        return parser;
    }

    /**
     * A null command yields an EmptyCommand without calling the parser.
     */
    private ParsedCommand parseWith(String serializedCommand, CommandParser parser) throws OrchestrationParsingException {
        return (serializedCommand != null) ? parser.parse(serializedCommand)
                                           : new EmptyCommand();
    }

    /**
     * The factory methods are protected, so subclasses can supply other parsers for each flow.
     */
    protected SessionStatusParser createSessionStatusParser() {
        // Takes no gateway, unlike the flow parsers built by the other factories.
        return new SessionStatusParser();
    }

    protected NotificationParser createNotificationParser() throws OrchestrationParsingException {
        return new NotificationParser(commandGateway);
    }

    protected ActivationParser createActivationParser() {
        return new ActivationParser(commandGateway);
    }

    protected RemoteTransactionParser createRemoteTransactionParser() throws OrchestrationParsingException {
        return new RemoteTransactionParser(commandGateway);
    }

    protected RemoteAuthenticationParser createRemoteAuthenticationParser() throws OrchestrationParsingException {
        return new RemoteAuthenticationParser(commandGateway);
    }

    protected AuthenticationValidationParser createAuthenticationValidationParser() throws OrchestrationParsingException {
        return new AuthenticationValidationParser(commandGateway);
    }

    protected CommandParser createDefaultParser() {
        return new DefaultCommandParser(commandGateway);
    }

    // Decodes an obfuscated message text.
    static String decodeMessage() {
        // Holds exactly 32 entries, one for each output byte. The loop bound and the output length
        // are fixed at 32 and must change together with this array.
        int[] encoded = {21, 22, 21, 22, 11, 11, 0, 79, 248, 8, 250, 228, 11, 242, 242, 55, 239, 242, 32, 225, 229, 205, 60, 192, 203, 205, 200, 248, 208, 213, 201, 203};
        byte[] decoded = new byte[32];

        for (int i = 0; i < 32; i++) {
            // Because + binds tighter than ^, the index is added twice after the first XOR, and
            // 0x76 is applied last.
            decoded[i] = (byte) ((encoded[i] ^ i) + i + i ^ 0x76);
        }

        // The bytes are turned into text with the platform default charset.
        return new String(decoded);
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and has no effect at run time after type erasure, so the
        // original throwable is thrown as is, and the declared RuntimeException return type lets
        // callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    /**
     * Set once in the constructor and passed unchanged to every sub-parser except
     * SessionStatusParser and PingCommandParser.
     */
    private final CommandGateway commandGateway;

}
