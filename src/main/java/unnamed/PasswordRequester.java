/*
 * Gets a password either from a system property or by asking the user. requestPassword schedules a
 * string-input dialog on the display thread and blocks in wait(). onResult stores the typed text,
 * or an empty string on cancel, and calls notify to wake it. readPasswordHash collects the digits
 * of the named property, passes them through bytesToInt, and formats the int as eight hex digits.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Display;

public final class PasswordRequester extends CredentialProvider implements AlertCallback {
  /**
   * Nothing in this class changes it, so every dialog carries id 1.
   */
  private static int requestId = 1;

  public static String passwordProperty;
  public static MainMidlet midlet;

  private String password;

  private Runnable promptTask = new Runnable() {
    public final void run() {
      AlertDialog alert = new AlertDialog(midlet, PasswordRequester.getRequestId(), "Password protected:", AlertDialog.TYPE_STRING_INPUT,
          PasswordRequester.this);
      
      alert.initStringInput("Your password:", "", 30);
      alert.show();
    }
  };

  /**
   * Results with another id are ignored and leave requestPassword waiting.
   */
  public final void onResult(int id, boolean result, AlertDialog alert) {
    if(id != requestId) {
      return;
    }

    if(result) {
      this.password = alert.getInputText();
    }
    else {
      this.password = "";
    }

    synchronized(this) {
      notify();
    }
  }

  public final String readPasswordHash() {
    String hex = System.getProperty(passwordProperty);
    
    if(hex == null) {
      return null;
    }
    
    byte[] password = new byte[30];
    
    // only the digits of the property are taken, into every second byte
    for(int i = 0, k = 0; i < password.length; k++) {
      // Characters other than digits and NUL are skipped, and the odd bytes stay zero. For
      // example, "1a2" puts '1' in byte 0 and '2' in byte 2.
      char c = hex.charAt(k);
      if(c >= '0' && c <= '9') {
        password[i] = (byte)c;
        i+=2;
      }
      else if(c == '\0') {
        return null;
      }
    }
    
    int hash = bytesToInt(password);

    // cvt an integer into a string of hex digits, so that the order of the digits is right (e.g., hex 4e becomes string "4E")
    char[] ret = new char[8];
    int i;
    // Nibbles are written from the right, so the result is always eight characters, zero-padded on
    // the left.
    for(i = 8 - 1; i >= 0; i--) {
      int c = hash & 0xf;
      c = c >= 10 ? c - 10 + 'A' : c + '0';
      ret[i] = (char)c;
      hash >>= 4;
    }

    return new String(ret);
  }

  public final String requestPassword() {
    this.password = null;
    
    // The prompt runs later on the display thread while this thread blocks, so calling
    // requestPassword from that thread would block the prompt it waits for.
    Display.getDisplay(midlet).callSerially(promptTask);
    
    synchronized(this) {
      try {
        wait();
      }
      catch(InterruptedException ex) {
      }
    }

    // Still null if the wait was interrupted before onResult ran.
    return password;
  }

  public final int getStatus() {
    return -1;
  }

  public final String getHint() {
    return null;
  }
  
  public static int getRequestId() {
    return requestId;
  }
}
