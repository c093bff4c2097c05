/*
 * Supplies the texts of the Vaadin upload component in Finnish or English, chosen once by the
 * language given to the constructor. The constructor builds each group of texts and sends every
 * pair of strings through a private helper that picks one by that language.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.upload.UploadI18N;

import fi.valnotia.ai.vaadin.util.ChatUtils;

import java.util.Arrays;

public class CustomUploadI18N extends UploadI18N {

    private static final long serialVersionUID = 1L;

    private final ChatUtils.Language language;

    public CustomUploadI18N(ChatUtils.Language language) {
        // This must be assigned before the setters below, since the helper reads it; otherwise the
        // field would still be null and every text would come out in English.
        this.language = language;
        setDropFiles(new DropFiles()
            .setOne(getTranslation("Pudota tiedosto", "Drop file here"))
            .setMany(getTranslation("Pudota tiedostot", "Drop files here")));
        setAddFiles(new AddFiles()
            .setOne(getTranslation("Lataa tiedosto...", "Upload File..."))
            .setMany(getTranslation("Lataa tiedostot", "Upload Files")));
        setError(new Error()
            .setTooManyFiles(getTranslation("Liikaa tiedostoja.", "Too Many Files."))
            .setFileIsTooBig(getTranslation("Tiedosto on liian suuri.", "File is Too Big."))
            .setIncorrectFileType(getTranslation("Väärä tiedostotyyppi.", "Incorrect File Type.")));
        setUploading(new Uploading()
            .setStatus(new Uploading.Status()
                .setConnecting(getTranslation("Yhdistetään...", "Connecting..."))
                .setStalled(getTranslation("Pysäytetty", "Stalled"))
                .setProcessing(getTranslation("Käsitellään tiedostoa...", "Processing File..."))
                .setHeld(getTranslation("Jonossa", "Queued")))
            .setRemainingTime(new Uploading.RemainingTime()
                .setPrefix(getTranslation("aikaa jäljellä:", "remaining time: "))
                .setUnknown(getTranslation("valmistumisaika ei tiedossa", "unknown remaining time")))
            .setError(new Uploading.Error()
                .setServerUnavailable(getTranslation("Lataus epäonnistui, yritä uudelleen", "Upload failed, please try again later"))
                .setUnexpectedServerError(getTranslation("Lataus epäonnistui tuntemattomasta syystä", "Upload failed due to server error"))
                .setForbidden(getTranslation("Lataaminen ei ole sallittu", "Upload forbidden"))));
        // Size suffixes are ordered by magnitude and are the same in both languages, so they skip
        // the helper.
        setUnits(new Units()
            .setSize(Arrays.asList("B", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")));
    }

    /**
     * Returns the Finnish text only for FI; any other value, null included, yields English.
     */
    private String getTranslation(String fiMessage, String enMessage) {
        return language == ChatUtils.Language.FI ? fiMessage : enMessage;
    }
}
