/*
 * Holds a book's metadata strings and an ordered list of BookItem entries stored in a Vector.
 * Items are reached by index, and the list can be counted by each item's new and unread flags.
 * Both constructors default language to "en-us" and the other strings to empty. The no-argument
 * one leaves creationDate null, while the uuid one stamps the current time.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public final class BookDocument {
  public String title;
  public String author;
  public String publisher;
  public String uuid;
  public byte[] coverImage;
  public String language;
  public String description;
  public String subject;
  public String rights;
  public Date creationDate;

  private Vector items;

  public BookDocument() {
    title = "";
    author = "";
    publisher = "";
    uuid = "";
    coverImage = null;
    language = "en-us";
    description = "";
    subject = "";
    rights = "";
    creationDate = null;
    
    items = new Vector();
  }

  public BookDocument(String uuid) {
    title = "";
    author = "";
    publisher = "";
    this.uuid = uuid;
    coverImage = null;
    language = "en-us";
    description = "";
    subject = "";
    rights = "";
    creationDate = new Date();
    
    items = new Vector();
  }

  public final int getItemCount() {
    return items.size();
  }

  /**
   * Indices follow the Vector, so an out-of-range index throws from the Vector. The cast relies on
   * addItem being the only way items enter the list.
   */
  public final BookItem getItem(int i) {
    return (BookItem)items.elementAt(i);
  }

  public final void addItem(BookItem item) {
    items.addElement(item);
  }

  public final void removeItem(int i) {
    items.removeElementAt(i);
  }

  public final void clearItems() {
    items.removeAllElements();
  }

  /**
   * Compares by link only; a null link in either item throws NullPointerException. Returns the first
   * match or -1.
   */
  public final int indexOfItem(BookItem item) {
    new StringBuffer("Searching ").append(item.link).toString();
    
    int i = 0;
    for(int l = items.size(); i < l; i++) {
      BookItem item2 = (BookItem)items.elementAt(i);
      new StringBuffer("    ").append(item2.link).toString();
      if(item2.link.equals(item.link)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Counts items whose isNew flag is set; an empty list gives 0.
   */
  public final int countNew() {
    int ret = 0;
    
    for(int i = 0, iEnd = items.size(); i < iEnd; i++) {
      BookItem doc = (BookItem)items.elementAt(i);
      if(doc.isNew) {
        ret++;
      }
    }

    return ret;
  }

  /**
   * Same scan as countNew but over isUnread; the two flags are independent per item.
   */
  public final int countUnread() {
    int ret = 0;

    for(int i = 0, iEnd = items.size(); i < iEnd; i++) {
      BookItem doc = (BookItem)items.elementAt(i);
      if(doc.isUnread) {
        ret++;
      }
    }

    return ret;
  }

  /**
   * Clears only isUnread, so countUnread drops to 0 while countNew is unchanged.
   */
  public final void clearUnread() {
    for(int i = 0, iEnd = items.size(); i < iEnd; i++) {
      ((BookItem)items.elementAt(i)).isUnread = false;
    }
  }
}
