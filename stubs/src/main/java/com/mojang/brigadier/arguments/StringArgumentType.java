// Stand-in for Brigadier's StringArgumentType: only what the mod and the stand-in host call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final ArgumentType<String> reading;

    private StringArgumentType(ArgumentType<String> reading) { this.reading = reading; }

    public static StringArgumentType word() { return new StringArgumentType(StringReader::readUnquotedString); }
    public static StringArgumentType string() { return new StringArgumentType(StringReader::readString); }
    public static StringArgumentType greedyString() { return new StringArgumentType(StringArgumentType::readRest); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return reading.parse(reader);
    }

    private static String readRest(StringReader reader) {
        String rest = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return rest;
    }
}
