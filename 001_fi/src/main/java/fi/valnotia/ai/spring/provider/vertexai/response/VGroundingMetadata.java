package fi.valnotia.ai.spring.provider.vertexai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

/**
 * "groundingMetadata": {
 * "groundingSupports": [
 * {
 * "segment": {
 * "endIndex": 86,
 * "text": "У 2025 році світ стикнувся з серйозними викликами та змінами."
 * },
 * "groundingChunkIndices": [
 * 1,
 * 7
 * ],
 * "confidenceScores": [
 * 0.9511385
 * ]
 * },
 * {
 * "segment": {
 * "endIndex": 173,
 * "startIndex": 89,
 * "text": "Однією з найостанніших і найбільш вражаючих подій є тривале та руйнівне вторгнення Росії в Україну, яке досягло свого 1459-го дня."
 * },
 * "groundingChunkIndices": [
 * 8
 * ],
 * "confidenceScores": [
 * 0.95084196
 * ]
 * }
 * ],
 * "searchEntryPoint": {
 * "renderedContent": "<style>\n.container {\n  align-items: center;\n  border-radius: 8px;\n  display: flex;\n  font-family: Google Sans, Roboto, sans-serif;\n  font-size: 14px;\n  line-height: 20px;\n  padding: 8px 12px;\n}\n.chip {\n  display: inline-block;\n  border: solid 1px;\n  border-radius: 16px;\n  min-width: 14px;\n  padding: 5px 16px;\n  text-align: center;\n  user-select: none;\n  margin: 0 8px;\n  -webkit-tap-highlight-color: transparent;\n}\n.carousel {\n  overflow: auto;\n  scrollbar-width: none;\n  white-space: nowrap;\n  margin-right: -12px;\n}\n.headline {\n  display: flex;\n  margin-right: 4px;\n}\n.gradient-container {\n  position: relative;\n}\n.gradient {\n  position: absolute;\n  transform: translate(3px, -9px);\n  height: 36px;\n  width: 9px;\n}\n@media (prefers-color-scheme: light) {\n  .container {\n    background-color: #fafafa;\n    box-shadow: 0 0 0 1px #0000000f;\n  }\n  .headline-label {\n    color: #1f1f1f;\n  }\n  .chip {\n    background-color: #ffffff;\n    border-color: #d2d2d2;\n    color: #5e5e5e;\n    text-decoration: none;\n  }\n  .chip:hover {\n    background-color: #f2f2f2;\n  }\n  .chip:focus {\n    background-color: #f2f2f2;\n  }\n  .chip:active {\n    background-color: #d8d8d8;\n    border-color: #b6b6b6;\n  }\n  .logo-dark {\n    display: none;\n  }\n  .gradient {\n    background: linear-gradient(90deg, #fafafa 15%, #fafafa00 100%);\n  }\n}\n@media (prefers-color-scheme: dark) {\n  .container {\n    background-color: #1f1f1f;\n    box-shadow: 0 0 0 1px #ffffff26;\n  }\n  .headline-label {\n    color: #fff;\n  }\n  .chip {\n    background-color: #2c2c2c;\n    border-color: #3c4043;\n    color: #fff;\n    text-decoration: none;\n  }\n  .chip:hover {\n    background-color: #353536;\n  }\n  .chip:focus {\n    background-color: #353536;\n  }\n  .chip:active {\n    background-color: #464849;\n    border-color: #53575b;\n  }\n  .logo-light {\n    display: none;\n  }\n  .gradient {\n    background: linear-gradient(90deg, #1f1f1f 15%, #1f1f1f00 100%);\n  }\n}\n</style>\n<div class="container">\n  <div class="headline">\n    <svg class="logo-light" width="18" height="18" viewBox="9 9 35 35" fill="none" xmlns="http://www.w3.org/2000/svg">\n      <path fill-rule="evenodd" clip-rule="evenodd" d="M42.8622 27.0064C42.8622 25.7839 42.7525 24.6084 42.5487 23.4799H26.3109V30.1568H35.5897C35.1821 32.3041 33.9596 34.1222 32.1258 35.3448V39.6864H37.7213C40.9814 36.677 42.8622 32.2571 42.8622 27.0064V27.0064Z" fill="#4285F4"/>\n      <path fill-rule="evenodd" clip-rule="evenodd" d="M26.3109 43.8555C30.9659 43.8555 34.8687 42.3195 37.7213 39.6863L32.1258 35.3447C30.5898 36.3792 28.6306 37.0061 26.3109 37.0061C21.8282 37.0061 18.0195 33.9811 16.6559 29.906H10.9194V34.3573C13.7563 39.9841 19.5712 43.8555 26.3109 43.8555V43.8555Z" fill="#34A853"/>\n      <path fill-rule="evenodd" clip-rule="evenodd" d="M16.6559 29.8904C16.3111 28.8559 16.1074 27.7588 16.1074 26.6146C16.1074 25.4704 16.3111 24.3733 16.6559 23.3388V18.8875H10.9194C9.74388 21.2072 9.06992 23.8247 9.06992 26.6146C9.06992 29.4045 9.74388 32.022 10.9194 34.3417L15.3864 30.8621L16.6559 29.8904V29.8904Z" fill="#FBBC05"/>\n      <path fill-rule="evenodd" clip-rule="evenodd" d="M26.3109 16.2386C28.85 16.2386 31.107 17.1164 32.9095 18.8091L37.8466 13.8719C34.853 11.082 30.9659 9.3736 26.3109 9.3736C19.5712 9.3736 13.7563 13.245 10.9194 18.8875L16.6559 23.3388C18.0195 19.2636 21.8282 16.2386 26.3109 16.2386V16.2386Z" fill="#EA4335"/>\n    </svg>\n    <svg class="logo-dark" width="18" height="18" viewBox="0 0 48 48" xmlns="http://www.w3.org/2000/svg">\n      <circle cx="24" cy="23" fill="#FFF" r="22"/>\n      <path d="M33.76 34.26c2.75-2.56 4.49-6.37 4.49-11.26 0-.89-.08-1.840-.29-3H24.01v5.99h8.03c-.4 2.02-1.5 3.56-3.07 4.56v.75l3.91 2.970h.88z" fill="#4285F4"/>\n      <path d="M15.58 25.77A8.845 8.845 0 0 0 24 31.86c1.92 0 3.62-.46 4.97-1.31v-.75l-3.91-2.97h-.88c-.71.33-1.5.52-2.38.52-1.81 0-3.35-1.18-3.9-2.83l-.85.72-3.18 3.28.74-.95z" fill="#34A853"/>\n      <path d="M10.95 15.84c-.61 1.79-.61 3.72 0 5.51v.71l3.2 3.3.74-.95c-.8-2.34-.8-4.81 0-7.15l-.74-.95-3.2 3.3v.23z" fill="#F9BB00"/>\n      <path d="M24.01 12.32c1.33 0 2.52.46 3.48 1.3l2.67-2.52a12.327 12.327 0 0 0-9.28-3.7c-4.88 0-9.18 2.82-11.23 6.87l3.7 3.11c1.18-2.55 3.55-4.36 6.36-4.36z" fill="#E94235"/>\n    </svg>\n    <div class="gradient-container"><div class="gradient"></div></div>\n  </div>\n  <div class="carousel">\n    <a class="chip" href="https://www.google.com/search?q=Важными+событиями+в+мировой+политике+в+2025+году+были&amp;client=app-vertex-grounding&amp;hl=uk">Важными событиями в мировой политике в 2025 году были</a>\n  </div>\n</div>\n"
 * },
 * "webSearchQueries": [
 * "Важными событиями в мировой политике в 2025 году были"
 * ]
 * },
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VGroundingMetadata(
    // Optional, only present for Google Search tool (not for Google Maps)
    List<VGroundingChunk> groundingChunks
) {

  /**
   * This is a plain class rather than a record, so that two different JSON keys, web and
   * retrievedContext, can both feed the single chunk field through setters. Unknown keys inside a
   * grounding chunk are ignored. The enclosing record reads only groundingChunks. The
   * groundingSupports, searchEntryPoint and webSearchQueries shown in the example are dropped by
   * ignoreUnknown, so segment indices, confidence scores and the rendered entry point are not
   * available from this type.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class VGroundingChunk {
    /**
     * Holds whichever of web or retrievedContext was set last. If both keys appear in one JSON
     * object, the later one in the document wins. The field stays null when neither key is
     * present, so callers check chunk() for null before reading uri or title.
     */
    private VChunk chunk;

    /**
     * Record-style accessor, so callers use chunk() the same way they use the surrounding records.
     */
    public VChunk chunk() {
      return this.chunk;
    }

    /**
     * Search results arrive under the web key.
     */
    @JsonSetter("web")
    public void setWeb(VChunk web) {
      this.chunk = web;
    }

    /**
     * Content from a retrieval source arrives under retrievedContext. It is mapped into the same
     * VChunk shape, so only its uri and title survive parsing. Anything else in that object is
     * discarded.
     */
    @JsonSetter("retrievedContext")
    public void setRetrievedContent(VChunk retrievedContent) {
      this.chunk = retrievedContent;
    }

    /**
     * Shared shape for both sources. Any properties other than uri and title are ignored, so
     * adding a field here is needed before callers can see it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record VChunk(
        // For search (web)
        // Always set for web search
        String uri,

        // For search (web)
        // Optional. Null if undefined
        String title) {}

  }

}
