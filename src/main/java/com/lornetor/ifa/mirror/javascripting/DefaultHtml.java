/*
 * Holds the fixed HTML page that LibraryLoadJavascripted.saveHtml writes as mirror.html. The page
 * gives a full-screen black body that neither scrolls nor zooms, loads ./mirror.js by relative
 * path, and then tells the host it has loaded. To do that it calls mirroring.htmlLoaded() when a
 * global named mirroring exists, and alerts when it does not. Because the script tag is relative,
 * the page only finds the library when mirror.html and mirror.js sit in the same folder. Both save
 * methods ensure this by writing into the same mirroring folder.
 */
package com.lornetor.ifa.mirror.javascripting;

public class DefaultHtml {

    /**
     * The inline script fragments are concatenated with no newline characters, so the whole
     * load-notification script ends up on one line. Any JavaScript added there must keep explicit
     * semicolons and braces. The page script runs after mirror.js finishes, because plain script
     * tags execute in document order.
     */
    public static String html = "<!DOCTYPE html>\n" +
            "              <html lang=\"en\">\n" +
            "                  <head>\n" +
            "                      <meta charset=\"UTF-8\">\n" +
            "                      <meta name=\"viewport\" content=\"width=device-width, height=device-height, initial-scale=1.0, user-scalable=no, minimum-scale=1.0, maximum-scale=1.0, viewport-fit=cover\">\n" +
            "                   <style>\n" +
            "                       html,\n" +
            "                       body {\n" +
            "                           margin: 0;\n" +
            "                           padding: 0;\n" +
            "                           height: 100%;\n" +
            "                           width: 100%;\n" +
            "                           overflow: hidden;\n" +
            "                           touch-action: none;\n" +
            "                           -webkit-tap-highlight-color: transparent;\n" +
            "                           overscroll-behavior-y: contain;\n" +
            "                           touch-action: none;\n" +
            "                           overflow-x: hidden;\n" +
            "                           user-select: text;\n" +
            "                           -webkit-overflow-scrolling: touch;\n" +
            "                           position: fixed;\n" +
            "                           touch-action: manipulation;\n" +
            "                       }\n" +
            "                           \n" +
            "                       * {\n" +
            "                           touch-action: none;\n" +
            "                           }\n" +
            "                   </style>\n" +
            "                   </head>\n" +
            "                  <body>\n" +
            "                  <style>\n" +
            "                    html, body { background-color: #000; height: 100%; width: 100%; overflow: hidden; padding: 0; margin: 0; }\n" +
            "                  </style>\n" +
            "                  <script src=\"./mirror.js\"></script>\n" +
            "                      <p>hello sam</p>\n" +
            "                  <script> " +
            "                  try { " +
            "                           if(typeof(mirroring) !== 'undefined'){ " +
            "                              mirroring.htmlLoaded(); " +
            "                           } else { " +
            "                              alert('no mirroring interface found');" +
            "                          } " +
            "                       } catch(e) { " +
            "                           alert('unable to run load notification');" +
            "                        } " +
            "                  </script>" +
            "                  </body>\n" +
            "              </html>";
}
