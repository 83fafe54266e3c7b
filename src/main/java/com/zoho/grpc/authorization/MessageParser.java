/*
 * Flattens a protobuf message into a map from dotted field paths to values, so that validators can
 * look up request fields by name. An explicit stack of MessageContainer entries is used instead of
 * recursion. For each entry popped, every set field is either pushed back as a nested message
 * (with a longer key prefix and one level deeper), merged into an existing key, or stored
 * directly. Nesting deeper than the configured level limit aborts the whole parse with an
 * exception.
 */
package com.zoho.grpc.authorization;

import com.google.protobuf.Descriptors;
import com.google.protobuf.MessageOrBuilder;
import com.zoho.conf.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

/**
 * <h3> MessageParser </h3>
 * This is a util class that is used to parse the gRPC message object into map.
 *
 */
class MessageParser {

  private final static java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(
               MessageParser.class.getName());

  /**
   * Read once when the class loads, from the "max.grpc.nested.levels" setting, with 4 as the
   * fallback; the root message is level 0, so with 4 a message four nestings down is accepted and
   * a fifth throws.
   */
  private static final int MAX_LEVELS_ALLOWED = Configuration.getInteger(
               "max.grpc.nested.levels", 4);

  public static Map<String, Object> parseMessageToMap(MessageOrBuilder message) {
    Map<String, Object> fieldVsValue = new HashMap<>();
    populateStack(message, fieldVsValue, "");
    // Logs only the keys, at FINE, so field values never reach the log.
    printMap(fieldVsValue);
    return fieldVsValue;
  }

  private static void populateStack(MessageOrBuilder message, Map<String, Object> fieldVsValue, String keyPrefix) {
    Stack<MessageContainer> messageHolder = new Stack<>();
    // The root starts at level 0 with the caller's prefix, which is empty here, so top-level keys
    // carry no leading dot.
    messageHolder.add(new MessageContainer(keyPrefix, message, 0));
    while (!messageHolder.isEmpty()) {
      // The stack is LIFO, so sibling messages are handled last-pushed first; this decides the
      // order of merged list values.
      parseMessage(messageHolder.pop(), fieldVsValue, messageHolder);
    }
  }
  
  private static void parseMessage(MessageContainer messageContainer, Map<String,
               Object> fieldVsValue, Stack<MessageContainer> messageHolder) {
    // Checked when an entry is popped rather than when it is pushed; the exception escapes
    // parseMessageToMap, so no partial map is returned.
    if (messageContainer.getLevel() > MAX_LEVELS_ALLOWED) {
      throw new IllegalStateException("Maximum allowed nested Message level is " + MAX_LEVELS_ALLOWED);
    }
    // getAllFields yields only fields that are set, so unset fields produce no keys.
    messageContainer.getMessage().getAllFields()
              .forEach((key, value) ->
               parseKnownFields(key, value, fieldVsValue, messageContainer, messageHolder));

  }

  private static void parseKnownFields(Descriptors.FieldDescriptor field, Object value, Map<String, Object> fieldVsValue,
               MessageContainer messageContainer, Stack<MessageContainer> messageHolder) {
    // Builds the dotted path: prefix "order" and field "id" give "order.id". All elements of a
    // repeated message share one prefix, so their subfields land on the same key.
    String key = (!messageContainer.getKeyPrefix().isEmpty() ? messageContainer.getKeyPrefix() + "." : "")
               + field.getName();
    // the first handler that applies to the field consumes it
    boolean result = handleRepeatedMessageFields(field, value, key, messageHolder, messageContainer.getLevel())
               || checkAndAddForRepeatedFields(field, value, fieldVsValue, key)
               || addNonRepeatedFields(field, value, fieldVsValue, key);
  }

  private static boolean addNonRepeatedFields(Descriptors.FieldDescriptor field, Object value, Map<String, Object> fieldVsValue,
               String key) {
    if (field.isRepeated()) {
      // Repeated scalars are copied into a fresh ArrayList and keep their element types instead of
      // being converted to strings.
      fieldVsValue.put(key, new ArrayList<Object>((List)value));
      return true;
    }
    fieldVsValue.put(key, value.toString());
    return true;
  }

  /**
   * Merges into a key that already exists, which happens when several elements of a repeated
   * message set the same subfield. Example: items[0].id=1 and items[1].id=2 are popped in reverse,
   * so "items.id" first holds "2" and then becomes the list ["2", "1"].
   */
  private static boolean checkAndAddForRepeatedFields(Descriptors.FieldDescriptor field, Object value, 
               Map<String, Object> fieldVsValue, String key) {
    if (!fieldVsValue.containsKey(key)) {
      return false;
    }

    if (!(fieldVsValue.get(key) instanceof ArrayList)) {
      List<Object> list = new ArrayList<Object>();
      list.add(fieldVsValue.get(key).toString());
      list.add(value.toString());
      fieldVsValue.put(key, list);
      return true;
    }

    // A repeated value whose key already holds a list is appended element by element, not added as
    // one nested list.
    if (field.isRepeated() && fieldVsValue.get(key) instanceof List) {
      ((List)value).forEach(ele -> ((List)fieldVsValue.get(key)).add(ele));
      return true;
    }
    ((ArrayList)fieldVsValue.get(key)).add(value);
    return true;
    
  }

  private static boolean handleRepeatedMessageFields(Descriptors.FieldDescriptor field, Object value, String key,
               Stack<MessageContainer> messageHolder, int currentLevel) {
    // Message-typed fields are never stored themselves. Each element is pushed with the field's
    // key as its prefix and one level deeper, so only leaf values reach the map.
    if (field.isRepeated() && field.getType() == Descriptors.FieldDescriptor.Type.MESSAGE) {
      for (Object ele : (List)value) {
        messageHolder.add(new MessageContainer(key, (MessageOrBuilder)ele, currentLevel + 1));
      }
      return true;
    }
    if (field.getType() == Descriptors.FieldDescriptor.Type.MESSAGE) {
      messageHolder.add(new MessageContainer(key, (MessageOrBuilder)value, currentLevel + 1));
      return true;
    }
    return false;
  }
  
  private static void printMap(Map<String, Object> fieldVsValue) {
    StringBuilder sb = new StringBuilder();
    sb.append("{ ");
    fieldVsValue.forEach((key, value) -> sb.append("[")
               .append(key).append("]").append(" "));
    sb.append("}");
    LOGGER.log(Level.FINE, sb.toString());
  }
}
