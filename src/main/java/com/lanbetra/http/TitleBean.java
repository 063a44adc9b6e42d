package com.lanbetra.http;

/**
 * Holds the result of one fetch. title carries the raw page until TitleServlet cuts the title out.
 * length is 0 after a failed fetch and -1 when no length is sent.
 */
public class TitleBean
{
  //{{{ Class variables.
  private String title = "";
  private int length = 0;
  //}}}
  //{{{ getTitle()
  /**
   * The page title, or the raw page until the title is cut out.
   *
   * @return a string (value).
   */
  public String getTitle() {
    return title;
  }
  //}}}
  //{{{ setTitle()
  public void setTitle(String title) {
    this.title = title;
  }
  //}}}
  //{{{ getLength()
  /**
   * The content length of the page, as the connection reports it.
   *
   * @return an int value.
   */
  public int getLength() {
    return length;
  }
  //}}}
  //{{{ setLength()
  public void setLength(int length) {
    this.length = length;
  }
  //}}}
}
