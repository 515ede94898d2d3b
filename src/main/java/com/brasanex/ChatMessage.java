/*
 * Immutable chat line holding its text and whether it was sent here or received; MessageAdapter
 * picks the row's alignment and colour from the type.
 */
package com.brasanex;

public class ChatMessage
{
	public enum MessageType
	{
		MyMessage,
		OtherMessage
	}

	private final String message;
	private final MessageType type;

	public ChatMessage(String message, MessageType type)
	{
		this.message = message;
		this.type = type;
	}
	public String getMessage()
	{
		return message;
	}
	public MessageType getType()
	{
		return type;
	}
}
