package com.norvabex.io;

import com.norvabex.StringUtil;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Holds the arguments of an Eclipse-style ini file in file order, one argument per line. Lines up
 * to and including -vmargs are kept as plain arguments. Lines after it are decoded as JVM options
 * and may be split into key and value.
 */
public final class EclipseIni
{
    private static final Logger LOG = LoggerFactory.getLogger(EclipseIni.class);
    /**
     * A special argument to marks all subsequent ones as JVM arguments.
     */
    private static final String FULL_VALUE_VM_ARGS = "-vmargs";
    /**
     * Memory maximum key.
     */
    private static final String KEY_MEMORY_MAX = "-Xmx";
    /**
     * Memory minimum key.
     */
    private static final String KEY_MEMORY_MIN = "-Xms";

    /**
     * Defines an argument which may have a key and a separator.
     */
    public static abstract class Argument
    {
        /**
         * Content
         */
        private final String fullValue;

        /**
         * Instantiates a new argument.
         *
         * @param fullValue value
         */
        private Argument(String fullValue)
        {
            // An empty value is rejected, which is why the reader skips blank lines before it
            // creates arguments.
            this.fullValue = Checker.notEmpty(fullValue, "fullValue");
        }

        /**
         * @return full value, i.e. key and value as written in the ini file
         *         (trimmed).
         */
        public final String getFullValue()
        {
            return fullValue;
        }

        /**
         * Compares by full value.
         */
        @Override
        public final boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            // Exact class comparison: a NotPairedArgument and a PairedArgument with the same text
            // are not equal.
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            Argument argument = (Argument) o;
            return Objects.equals(fullValue, argument.fullValue);
        }

        /**
         *
         * @return hash value of {@link #fullValue}.
         */
        @Override
        public final int hashCode()
        {
            return Objects.hash(fullValue);
        }

        @Override
        public String toString()
        {
            return "'" + fullValue + "'";
        }

        /**
         *
         * @param other see {@link #equals(Object)}
         * @return false if the other is not compatible otherwise a comparison
         *         result
         */
        abstract boolean isEqualsForReplace(Argument other);
    }

    /**
     * An argument which do not have a value assigned directly. Examples:
     * <ul>
     * <li>-vmargs</li>
     * <li>-debug</li>
     * <li>-1</li>
     * <li>-X</li>
     * <li>any argument before -vmargs, e.g. -p1=v1</li>
     * </ul>
     */
    public static final class NotPairedArgument extends Argument
    {
        /**
         * Instantiates a non-valued argument.
         *
         * @param fullValue value
         */
        private NotPairedArgument(String fullValue)
        {
            super(fullValue);
        }

        @Override
        boolean isEqualsForReplace(Argument o)
        {
            Checker.notNull(o, "other");
            // Only an argument with identical full text counts as a match. Replacing it leaves the
            // list unchanged, but it stops setArgument from appending a duplicate.
            return equals(o);
        }
    }

    /**
     * An argument which have a value assigned directly. Examples:
     * <ul>
     * <li>-Xmx60m</li>
     * <li>-Dv1=-Xmx60m</li>
     * </ul>
     */
    public static final class PairedArgument extends Argument
    {
        /**
         * Key: it is never empty. It may starts with a dash (e.g. -Xmx,
         * -Dk).
         */
        private final String key;
        /**
         * Value: it may starts with a dash (e.g. -Dk=-Xmx80m); it may be
         * empty.
         */
        private final String value;
        /**
         * true if key and value are connected through a separator
         * ({@code arg=value}), false if the value follows the key directly
         * ({@code -Xmx512m}).
         */
        private final boolean hasSep;

        /**
         * @param fullValue value
         * @param key       key
         * @param value     value
         * @param hasSep    see {@link #hasSep}
         */
        private PairedArgument(String fullValue, String key, String value, boolean hasSep)
        {
            super(fullValue);
            this.key = Checker.notEmpty(key, "key");
            this.value = Checker.notNull(value, "value");
            this.hasSep = hasSep;
        }

        @Override
        public String toString()
        {
            return super.toString() + " [ key=" + key + ", value=" + value + ", hasSep=" + hasSep + "]";
        }

        @Override
        boolean isEqualsForReplace(Argument o)
        {
            Checker.notNull(o, "other");
            // Matches on key and separator style only and ignores the value. So -Xmx1024m replaces
            // -Xmx512m and -Dk=b replaces -Dk=a, but -Dk=a does not replace a plain -Dk. Arguments
            // before -vmargs are never paired, so they never match here.
            if (o instanceof PairedArgument)
            {
                PairedArgument other = (PairedArgument) o;
                if (key.equals(other.key) && hasSep == other.hasSep)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Decode the given value of an argument.
     */
    private static class Decoder
    {
        /**
         * If true exceptions will be raised, otherwise warnings will be
         * logged.
         */
        private final boolean isStrict;

        private Decoder(boolean isStrict)
        {
            this.isStrict = isStrict;
        }

        /**
         * Decodes the given argument.
         *
         * @param canBeVmArg true if the argument is after {@value #FULL_VALUE_VM_ARGS}.
         * @param fullValue  value to decode
         * @return an argument (may NULL)
         */
        Argument decodeArgument(boolean canBeVmArg, String fullValue) throws ParseException
        {
            Argument argument;
            // A second -vmargs inside the JVM section is reported and dropped, so in lenient mode
            // at most one marker is kept.
            if (fullValue.equals(FULL_VALUE_VM_ARGS))
            {
                if (canBeVmArg)
                {
                    reportWarn("JVM key already set");
                    argument = null;
                }
                else
                {
                    argument = new NotPairedArgument(fullValue);
                }
            }
            else
            {
                if (canBeVmArg)
                {
                    // A quote anywhere in the value suppresses this warning. In lenient mode the
                    // argument is still decoded after the warning.
                    if (StringUtil.hasWhitespace(fullValue) && fullValue.indexOf('"') < 0)
                    {
                        reportWarn("Unescaped whitespace '" + fullValue + "'");
                    }
                    // -XX must be tested before the general -X branch, because every -XX option
                    // also starts with -X.
                    if (fullValue.startsWith("-D") || fullValue.startsWith("-XX"))
                    {
                        argument = decodeSeparatorOpt(fullValue);
                    }
                    else if (fullValue.startsWith("-X"))
                    {
                        if (fullValue.startsWith(KEY_MEMORY_MIN) || fullValue.startsWith(KEY_MEMORY_MAX))
                        {
                            // -Xms and -Xmx have the same length, so one substring serves both.
                            // -Xmx512m gives key -Xmx and value 512m, and a bare -Xmx gives an
                            // empty value.
                            String key = fullValue.substring(0, KEY_MEMORY_MAX.length());
                            String value = fullValue.substring(key.length());
                            argument = new PairedArgument(fullValue, key, value, false);
                        }
                        else
                        {
                            argument = decodeSeparatorOpt(fullValue);
                        }
                    }
                    else
                    {
                        // Logged directly rather than through reportWarn, so this argument is
                        // dropped even in strict mode. setArgument then turns the null into an
                        // IllegalArgumentException.
                        LOG.warn("JVM argument with invalid prefix: " + fullValue);
                        argument = null;
                    }
                }
                else
                {
                    // Before -vmargs every line is kept verbatim, even one containing '=' such as
                    // -p1=v1.
                    argument = new NotPairedArgument(fullValue);
                }
            }
            return argument;
        }

        /**
         * Splits the given full value into key and value at the first
         * separator {@code =}, if there is one after the first character.
         *
         * @param fullValue value - not empty
         * @return argument
         */
        private static final Argument decodeSeparatorOpt(String fullValue)
        {
            Argument argument;
            // Splits at the first '=' only, so -Dk=a=b gives key -Dk and value a=b. An option
            // without '=', such as -XX:+UseG1GC, stays unpaired.
            int separator = fullValue.indexOf('=');
            if (separator > 0)
            {
                String key = fullValue.substring(0, separator);
                String value = fullValue.substring(separator + 1);
                argument = new PairedArgument(fullValue, key, value, true);
            }
            else
            {
                argument = new NotPairedArgument(fullValue);
            }
            return argument;
        }

        /**
         * @throws ParseException if strict
         */
        final void reportWarn(String msg) throws ParseException
        {
            if (isStrict)
            {
                // The offset is always 0; only the message carries information.
                throw new ParseException(msg, 0);
            }
            LOG.warn(msg + " " + this);
        }
    }

    /**
     * Decoder supporting reader type and line number.
     */
    private static final class DecoderFromReader extends Decoder
    {
        /**
         * Type of source: string or filename.
         */
        private final String source;
        /**
         * Reader / parser.
         */
        private final BufferedReader reader;

        /**
         * List to build up.
         */
        private final List<Argument> args = new LinkedList<>();

        /**
         * Starts by 1.
         */
        private int line = 0;

        /**
         * If true all following lines defines arguments for JVM.
         */
        private boolean startsJvmArgs = false;

        /**
         * @param source  type of source: string or filename
         * @param reader  reader
         * @param isStrict see {@link Decoder#isStrict}
         */
        private DecoderFromReader(String source, BufferedReader reader, boolean isStrict)
        {
            super(isStrict);
            this.source = source;
            this.reader = reader;
        }

        @Override
        public String toString()
        {
            // Appended to lenient-mode warnings so they name the source and the 1-based line.
            return "source=" + source + ", line=" + line;
        }

        /**
         * Decodes all lines of the reader; empty lines are skipped.
         *
         * @return arguments
         * @throws IOException if an IO error occurred
         */
        List<Argument> decodeAll() throws IOException, ParseException
        {
            while (true)
            {
                String rawLine = reader.readLine();
                if (rawLine == null)
                {
                    break;
                }
                // Incremented before decoding so that warnings raised for this line report its
                // number, counting from 1.
                ++line;
                // Surrounding whitespace is discarded and blank lines are dropped, so encoding
                // writes neither back.
                String fullValue = rawLine.trim();
                if (fullValue.isEmpty())
                {
                    LOG.warn("Empty line " + this);
                    continue;
                }
                decodeLine(fullValue);
            }
            return args;
        }

        /**
         * Decodes the given line by invoking {@link #decodeArgument(boolean, String)};
         * a non-NULL result will be added to the list refered
         * by {@link #args}.
         *
         * @param fullValue value to decode
         * @throws ParseException if strict and the argument is incorrect
         */
        private void decodeLine(String fullValue) throws ParseException
        {
            // The -vmargs line itself is decoded while the flag is still false, so it becomes a
            // NotPairedArgument. Only the lines after it are JVM arguments.
            Argument argument = decodeArgument(startsJvmArgs, fullValue);
            if (argument != null)
            {
                if (argument.getFullValue().equals(FULL_VALUE_VM_ARGS))
                {
                    startsJvmArgs = true;
                }
                args.add(argument);
            }
        }
    }

    /**
     * Arguments.
     */
    private final List<Argument> arguments;

    /**
     * Initializes an ini with the given arguments.
     */
    private EclipseIni(List<Argument> arguments)
    {
        this.arguments = arguments;
    }

    @Override
    public String toString()
    {
        return new ToString().append("arguments: ", arguments).toString();
    }

    /**
     * @return unmodifiable view of the arguments
     */
    public final List<Argument> getArguments()
    {
        // Later changes made through setArgument are visible through the returned view.
        return Collections.unmodifiableList(arguments);
    }

    /**
     * Decodes the given file which is assumed to be an ini file. This is not
     * checked.
     *
     * @param path     path to ini file (target of the parser)
     * @param isStrict it true exceptions will be raised for suspicious arguments
     *                 otherwise only warnings will be logged
     * @throws IOException    if an I/O error occurs reading from the file or a
     *                        malformed or unmappable byte sequence is read
     * @throws ParseException if strict and an argument is suspicious
     */
    public static final EclipseIni decodeFrom(Path path, boolean isStrict) throws IOException, ParseException
    {
        Checker.notNull(path, "path to ini");
        // Read as UTF-8; an invalid byte sequence surfaces as an IOException.
        BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8);
        try
        {
            return decodeFrom(path.toString(), reader, isStrict);
        }
        finally
        {
            StreamUtil.closeSilently(reader);
        }
    }

    /**
     * Decodes the given string which is assumed to be an ini file. This is not
     * checked.
     *
     * @param str      content of an ini file
     * @param isStrict it true exceptions will be raised for suspicious arguments
     *                 otherwise only warnings will be logged
     * @throws ParseException if strict and an argument is suspicious
     */
    public static final EclipseIni decodeFrom(String str, boolean isStrict) throws ParseException
    {
        Checker.notNull(str, "str ini");
        StringReader reader = new StringReader(str);
        try
        {
            return decodeFrom("string", new BufferedReader(reader), isStrict);
        }
        catch (IOException e)
        {
            // Reading an in-memory string is not expected to fail, so the checked exception is
            // rethrown unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
        finally
        {
            StreamUtil.closeSilently(reader);
        }
    }

    /**
     * Parsers the content refered by the given reader.
     *
     * @param reader reader (the method assumes that the reader reads from the
     *               beginning of the stream/string)
     * @throws IOException if an IO error occurred
     */
    private static final EclipseIni decodeFrom(String source, BufferedReader reader, boolean strict)
        throws IOException, ParseException
    {
        Checker.notNull(reader, "reader");
        try
        {
            DecoderFromReader decoder = new DecoderFromReader(source, reader, strict);
            List<Argument> arguments = decoder.decodeAll();
            return new EclipseIni(arguments);
        }
        finally
        {
            StreamUtil.closeSilently(reader);
        }
    }

    /**
     * Encodes the current state to the given file.
     *
     * @param path ini file
     * @throws IOException if an I/O error occurs writing to or creating the
     *                     file, or the text cannot be encoded using the
     *                     specified charset
     */
    public final void encodeToFile(Path path) throws IOException
    {
        Checker.notNull(path, "path to ini");
        // Creates the file if needed and truncates an existing one, so the whole content is
        // replaced.
        BufferedWriter writer = Files.newBufferedWriter(
            path,
            StandardCharsets.UTF_8,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.CREATE);
        try
        {
            encodeTo(writer);
        }
        finally
        {
            StreamUtil.closeSilently(writer);
        }
    }

    /**
     * Encodes the current state to a string.
     *
     * @return ini file content
     * @throws IOException if an I/O error occurs while writing
     */
    public final String encodeToString() throws IOException
    {
        StringWriter writer = new StringWriter();
        try
        {
            // encodeTo flushes the buffer, so the string writer holds the full content when it is
            // read below.
            encodeTo(new BufferedWriter(writer));
        }
        finally
        {
            StreamUtil.closeSilently(writer);
        }
        return writer.toString();
    }

    /**
     * Encodes the current state to the given writer.
     *
     * @param writer writer of target encoder
     * @throws IOException if an I/O error occurs writing to or creating the
     *                     file, or the text cannot be encoded using the
     *                     specified charset
     */
    private final void encodeTo(BufferedWriter writer) throws IOException
    {
        Checker.notNull(writer, "writer");
        for (int i = 0; i < arguments.size(); ++i)
        {
            Argument argument = arguments.get(i);
            writer.write(argument.getFullValue());
            // Separators go only between arguments, so there is no trailing newline. newLine
            // writes the platform line separator.
            if (i < arguments.size() - 1)
            {
                writer.newLine();
            }
        }
        writer.flush();
    }

    /**
     * @see Argument#isEqualsForReplace(Argument)
     */
    public void setArgument(boolean isJVM, String fullValue) throws IllegalArgumentException
    {
        // Decoding is strict and uses JVM rules if isJVM. A JVM value must start with -D or -X;
        // otherwise decoding yields null or a ParseException, and both are reported as
        // IllegalArgumentException.
        Decoder decoder = new Decoder(true);
        try
        {
            Argument argument = decoder.decodeArgument(isJVM, fullValue);
            if (argument == null)
                throw new IllegalArgumentException("Invalid argument " + fullValue);
            // isEqualsForReplace is only applied if similar arguments types are provided
            int indexVM = -1;
            boolean isReplaced = false;
            // Scans the whole list, so every matching argument is replaced, not only the first.
            // indexVM ends at the last -vmargs.
            for (int i = 0; i < arguments.size(); ++i)
            {
                Argument cur = arguments.get(i);
                if (cur.getFullValue().equals(FULL_VALUE_VM_ARGS))
                {
                    indexVM = i;
                }
                else if (argument.isEqualsForReplace(cur))
                {
                    if (LOG.isInfoEnabled())
                    {
                        LOG.info("Replace argument " + cur + " with " + argument);
                    }
                    arguments.set(i, argument);
                    isReplaced = true;
                }
            }
            if (!isReplaced)
            {
                // If no -vmargs is present, a marker is appended first, so the new JVM argument
                // always follows one.
                if (isJVM)
                {
                    if (indexVM < 0)
                    {
                        arguments.add(new NotPairedArgument(FULL_VALUE_VM_ARGS));
                    }
                    arguments.add(argument);
                }
                else
                {
                    // Inserted just before -vmargs, which keeps it in front of the JVM section;
                    // appended if there is none.
                    arguments.add(indexVM < 0 ? arguments.size() : indexVM, argument);
                }
                if (LOG.isInfoEnabled())
                {
                    LOG.info("Add argument " + argument + " on " + indexVM);
                }
            }
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("Invalid value: " + fullValue, e);
        }
    }

    public void setMemorySizeMax(int memoryMaxMB)
    {
        // Accepts 64 to 1000000000 MB. For example, 1024 produces -Xmx1024m, which replaces any
        // existing -Xmx entry by key.
        Checker.inRange(memoryMaxMB, "memoryMaxMB", 64, 1000000000);
        String memoryArg = "-Xmx" + Integer.toString(memoryMaxMB) + "m";
        setArgument(true, memoryArg);
    }
}
