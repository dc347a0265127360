package com.e2e.pulsenet.service.dlink.util;

import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatException;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatter;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads D-Link spy-stream text line by line and writes each message found, followed by "|" and its
 * parsed description.
 */
public class SpyStreamParser {
	BufferedReader reader;
	public SpyStreamParser(BufferedReader reader)
	{
		this.reader = reader;
	}
	
	/**
	 * Takes the input stream, processes each line, and writes the parsed message to the output stream
	 * @param outputWriter The output stream to be written
	 * @throws IOException If any IO errors occur
	 */
	public void outputParsedMessages(Writer outputWriter) throws IOException
	{
		// Every input line gives exactly one output block plus "\n", so an empty input line stays
		// an empty output line.
		String nextLine = reader.readLine();
		while (nextLine != null)
		{
			outputWriter.write(processLine(nextLine));
			outputWriter.write("\n");
			nextLine = reader.readLine();		
		}
		// The writer is flushed but not closed, so the caller keeps ownership of it.
		outputWriter.flush();
	}
	
	/**
	 * Parses a line and splits into packets, and gets the description of each packet
	 * @param nextLine The line to be parsed
	 * @return The formatted string containing all of the parsed messages from the line
	 * @throws IOException
	 */
	static String processLine(String nextLine) throws IOException
	{
		// One bad message aborts the whole line, and the DLinkMsgFormatException comes out wrapped
		// in an IOException.
		try{
			StringBuilder output = new StringBuilder();
			// A spy-stream line is "time|frame|description": its frame field is read (a line without "|", whole).
			String[] fields = StringUtils.splitPreserveAllTokens(nextLine, '|');
			Collection<String> messages = splitLineIntoMessages(fields.length > 1 ? fields[1] : nextLine);
			for(String msg : messages)
			{
				output.append(msg);
				output.append("|");
				output.append(DLinkMsgFormatter.parse(msg));
				output.append("\n");
			}
			//remove final \n
			if(output.length() > 0)
			{
				// Dropping the last "\n" leaves the caller's newline as the single line
				// terminator.
				output.setLength(output.length()-1);
			}
			return output.toString();
		}catch(DLinkMsgFormatException e)
		{
			//wrap in IOException
			throw new IOException(e);
		}
	}
	
	/**
	 * Splits a line up into a Collection of messages in String format
	 * @param line The string to be parsed
	 * @return The Collection containing all of the messages in the line
	 */
	static Collection<String> splitLineIntoMessages(CharSequence line)
	{
		// A null or empty line yields no messages.
		if(StringUtils.isEmpty(line))
		{
			return Collections.emptyList();
		}
		
		Collection<String> messages = Lists.newArrayList();
		StringBuilder buffer = new StringBuilder();
		char firstChar = line.charAt(0);
		// A line not starting with a type char becomes one "Invalid line parsed" entry, which
		// processLine still passes to the formatter.
		if(!isTypeChar(firstChar))
		{
			messages.add("Invalid line parsed: "+line);
			return messages;
		}
		buffer.append(firstChar);
		for(int i = 1; i < line.length(); i++)
		{
			char nextChar = line.charAt(i);
			//a message type char indicates the start of a new message
			if(isTypeChar(nextChar))
			{
				messages.add(buffer.toString());
				buffer.setLength(0);
				buffer.append(nextChar);
			}else{
				buffer.append(nextChar);
			}
		}
		messages.add(buffer.toString());
		
		return messages;
	}
	
	/**
	 * Checks to see if the given char is a valid DLinkMsgType type.
	 * @param typeChar The char to test
	 * @return true if it's a known D-Link message type, false otherwise
	 */
	static boolean isTypeChar(char typeChar)
	{
		// Upper and lower case of G, P, S, X and R are accepted.
		char[] validChars = {'G','g','P','p','S','s','X','x','R','r'};
		for(int i = 0; i < validChars.length; i++)
		{
			if(validChars[i]==typeChar)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Takes an input file, and parses its messages line by line, and writes the formatted result
	 * to an output file 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String args[]) throws IOException
	{
		if(args.length != 2)
		{
			System.out.println("Usage: java -jar spystream-parser.jar [inputfile] [outputfile]");
			System.exit(1);
		}
		
		System.out.println("BEGIN parsing dlink stream: (input: "+args[0]+",output: "+args[1]+" )");
		File inputFile = new File(args[0]);
		File outputFile = new File(args[1]);
		try (BufferedReader reader = new BufferedReader(new FileReader(inputFile)); Writer outputWriter = new FileWriter(outputFile))
		{
			SpyStreamParser parser = new SpyStreamParser(reader);

			parser.outputParsedMessages(outputWriter);
		}
		
		
		System.out.println("END parsing dlink stream");
	}
	
}
