/*
 * Turns the shared ChatMessage list into RecyclerView rows, one text view per message. Sent
 * messages are aligned to the end on light blue, and received ones to the start on grey.
 */
package com.brasanex;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder>
{
	private final ArrayList<ChatMessage> messages;

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView text;

		ViewHolder(View itemView)
		{
			super(itemView);
			text = itemView.findViewById(R.id.txtMessage);
		}
	}

	/**
	 * Keeps the caller's list rather than a copy, so the caller must notify the adapter after
	 * changing it.
	 */
	public MessageAdapter(ArrayList<ChatMessage> messages)
	{
		this.messages = messages;
	}
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView attaches the row itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
		return new ViewHolder(view);
	}
	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		ChatMessage message = messages.get(position);
		boolean mine = message.getType() == ChatMessage.MessageType.MyMessage;
		holder.text.setText(message.getMessage());
		holder.text.setGravity(mine ? Gravity.END : Gravity.START);
		holder.text.setBackgroundColor(mine ? Color.rgb(187, 222, 251) : Color.rgb(224, 224, 224));
	}
	@Override
	public int getItemCount()
	{
		return messages.size();
	}
}
