package com.a.a.a.a.a.a;

/**
 * Stand-in for a compiler's runtime helper that the service's catch blocks call to print a
 * throwable's stack trace.
 */
public class a
{
  public static void a(Throwable throwable)
  {
    throwable.printStackTrace();
  }
}
