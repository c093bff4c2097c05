/*
 * Assembles a complete `UploadI18N` label set for Vaadin's upload component from translated keys
 * under `vaadin.upload`. The public `getI18n` overloads fill the object from protected helpers,
 * one per nested section of `UploadI18N`. The uploading section nests three more helpers for
 * error, remaining time and status texts. Every helper builds a new object on each call, so
 * callers never share label instances. An optional size text changes only the too-large-file
 * message.
 */
package fi.valnotia.ai.vaadin.component.i18n;

import com.vaadin.flow.component.upload.UploadI18N;

import java.util.Arrays;

public class UploadI18nFactory
{
    /**
     * Delegates with a null size, which selects the generic too-large message without a size in
     * `getError`.
     */
    public static UploadI18N getI18n(VaadinTranslations t)
    {
        return getI18n(t, null);
    }

    /**
     * `maxFileSize` is a preformatted display string, not a number. It is passed through unchanged
     * as the translation parameter.
     */
    public static UploadI18N getI18n(VaadinTranslations t, String maxFileSize)
    {
        UploadI18N i18n = new UploadI18N();

        i18n.setAddFiles(getAddFiles(t));

        i18n.setDropFiles(getDropFiles(t));

        i18n.setError(getError(t, maxFileSize));

        i18n.setFile(getFile(t));

        i18n.setUnits(getUnits(t));

        i18n.setUploading(getUploading(t));

        return i18n;
    }

    protected static UploadI18N.AddFiles getAddFiles(VaadinTranslations t)
    {
        UploadI18N.AddFiles i18n = new UploadI18N.AddFiles();

        i18n.setOne(t.getTranslation("vaadin.upload.addFiles.one"));

        i18n.setMany(t.getTranslation("vaadin.upload.addFiles.many"));

        return i18n;
    }

    protected static UploadI18N.DropFiles getDropFiles(VaadinTranslations t)
    {
        UploadI18N.DropFiles i18n = new UploadI18N.DropFiles();

        i18n.setOne(t.getTranslation("vaadin.upload.dropFiles.one"));

        i18n.setMany(t.getTranslation("vaadin.upload.dropFiles.many"));

        return i18n;
    }

    protected static UploadI18N.Error getError(VaadinTranslations t, String maxFileSize)
    {
        UploadI18N.Error i18n = new UploadI18N.Error();

        // A size picks a different key and becomes its first format parameter. For example, "10
        // MB" yields the `fileTooLargeWithSize` text with "10 MB" filled in. Null falls back to
        // the key with no parameter.
        if (maxFileSize != null) {
            i18n.setFileIsTooBig(t.getTranslation("vaadin.upload.error.fileTooLargeWithSize", maxFileSize));
        } else {
            i18n.setFileIsTooBig(t.getTranslation("vaadin.upload.error.fileTooLarge"));
        }

        i18n.setIncorrectFileType(t.getTranslation("vaadin.upload.error.incorrectFileType"));

        i18n.setTooManyFiles(t.getTranslation("vaadin.upload.error.tooManyFiles"));

        return i18n;
    }

    protected static UploadI18N.File getFile(VaadinTranslations t)
    {
        UploadI18N.File i18n = new UploadI18N.File();

        i18n.setRemove(t.getTranslation("vaadin.upload.file.remove"));

        i18n.setRetry(t.getTranslation("vaadin.upload.file.retry"));

        i18n.setStart(t.getTranslation("vaadin.upload.file.start"));

        return i18n;
    }

    protected static UploadI18N.Units getUnits(VaadinTranslations t)
    {
        UploadI18N.Units i18n = new UploadI18N.Units();

        // The unit labels are fixed here and are not looked up through `t`, so they appear the
        // same in every language. They are ordered from bytes upward, each a step larger than the
        // one before.
        i18n.setSize(Arrays.asList("B", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"));

        return i18n;
    }

    /**
     * Combines the three nested uploading sections built below into one object for `setUploading`.
     */
    protected static UploadI18N.Uploading getUploading(VaadinTranslations t)
    {
        UploadI18N.Uploading i18n = new UploadI18N.Uploading();

        i18n.setError(getUploadingError(t));

        i18n.setRemainingTime(getUploadingRemainingTime(t));

        i18n.setStatus(getUploadingStatus(t));

        return i18n;
    }

    protected static UploadI18N.Uploading.Error getUploadingError(VaadinTranslations t)
    {
        UploadI18N.Uploading.Error i18n = new UploadI18N.Uploading.Error();

        i18n.setForbidden(t.getTranslation("vaadin.upload.uploading.error.forbidden"));

        i18n.setServerUnavailable(t.getTranslation("vaadin.upload.uploading.error.serverUnavailable"));

        i18n.setUnexpectedServerError(t.getTranslation("vaadin.upload.uploading.error.unexpectedServerError"));

        return i18n;
    }

    protected static UploadI18N.Uploading.RemainingTime getUploadingRemainingTime(VaadinTranslations t)
    {
        UploadI18N.Uploading.RemainingTime i18n = new UploadI18N.Uploading.RemainingTime();

        i18n.setPrefix(t.getTranslation("vaadin.upload.uploading.remainingTime.prefix"));

        i18n.setUnknown(t.getTranslation("vaadin.upload.uploading.remainingTime.unknown"));

        return i18n;
    }

    protected static UploadI18N.Uploading.Status getUploadingStatus(VaadinTranslations t)
    {
        UploadI18N.Uploading.Status i18n = new UploadI18N.Uploading.Status();

        i18n.setConnecting(t.getTranslation("vaadin.upload.uploading.status.connecting"));

        i18n.setHeld(t.getTranslation("vaadin.upload.uploading.status.held"));

        i18n.setProcessing(t.getTranslation("vaadin.upload.uploading.status.processing"));

        i18n.setStalled(t.getTranslation("vaadin.upload.uploading.status.stalled"));

        return i18n;
    }
}
