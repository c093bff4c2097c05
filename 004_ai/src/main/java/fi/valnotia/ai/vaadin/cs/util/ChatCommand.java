/*
 * Parses slash-prefixed chat input into a command word, its CommandType and its arguments. The
 * first token must be unquoted; later tokens may be plain words or double-quoted strings with \"
 * escapes. For /load "my chat" 42 the result is command load, type LOAD and params [my chat, 42].
 */
package fi.valnotia.ai.vaadin.cs.util;

import fi.valnotia.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record ChatCommand(CommandType type, String command, List<String> params)
{
	public enum CommandType
	{
		DEBUG,
		LOAD,
		CONFIGURE,
		OTHER;

		public static CommandType fromString(String text)
		{
			// Uses only the first whitespace-separated word, so "debug on" gives DEBUG and an
			// unknown word gives OTHER.
			return Arrays.asList(values()).stream().filter(c -> c.name().equalsIgnoreCase(text.split("\\s")[0])).findFirst().orElse(OTHER);
		}
	}
	
	private static final Pattern argRegex = Pattern.compile("([^\\s\"']+)|(?<!\\\\)\"((?:[^\"]|\\\\\")*)(?<!\\\\)\"");
	
	public static Optional<ChatCommand> fromString(String text)
	{
		if(!text.startsWith("/"))
		{
			return Optional.empty();
		}

		Matcher m = argRegex.matcher(text.substring(1));
		
		// A bare slash, or a quoted first token as in /"x", yields no command.
		if(m.find() && m.groupCount() != 0 && !StringUtils.isNullOrEmpty(m.group(1)))
		{
			String command = m.group(1).toLowerCase();
			
			CommandType type = Arrays.asList(CommandType.values()).stream()
				.filter(c -> c.name().equalsIgnoreCase(command))
				.findFirst().orElse(CommandType.OTHER);
			
			List<String> params = new ArrayList<>();
			
			while(m.find())
			{
				if(m.groupCount() >= 1 && StringUtils.hasText(m.group(1)))
				{
					params.add(m.group(1));
				}
				else if(m.groupCount() >= 2 && StringUtils.hasText(m.group(2)))
				{
					// An empty quoted string fails hasText and is dropped.
					params.add(m.group(2).replace("\\\"", "\""));
				}
			}
			
			return Optional.of(new ChatCommand(type, command, params));
		}
		
		return Optional.empty();
	}
}
