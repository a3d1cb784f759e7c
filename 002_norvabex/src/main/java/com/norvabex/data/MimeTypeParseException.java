/*
 * Checked exception that carries an optional detail message.
 */
package com.norvabex.data;

public class MimeTypeParseException extends Exception
{
  public MimeTypeParseException()
  {
    super();
  }

  public MimeTypeParseException(final String s)
  {
    super(s);
  }
}
