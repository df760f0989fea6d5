/*
 * Declares a serializable contract for generating verification codes, with optional length and
 * source characters. It also renders a code as an image to an output stream, optionally at a given
 * width and height.
 */
package ks.fintech.wb.api;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public abstract interface ICaptcha extends Serializable
{
  public abstract String generateVerifyCode(int verifySize, String sources);

  public abstract String generateVerifyCode(int verifySize);

  public abstract String generateVerifyCode();

  public abstract void outputImage(OutputStream outputStream, String code)
    throws IOException;

  public abstract void outputImage(int width, int height, OutputStream outputStream, String code)
    throws IOException;
}
