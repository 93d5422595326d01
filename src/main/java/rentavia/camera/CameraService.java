/*
 * Handles requests mapped under "camera" to take photos or videos, pick images, delete image files
 * and scan barcodes. Capture and pick flows launch an activity for result through
 * MainActivity.instance and return at once, so the session, the temp photo path and the gallery
 * flag are kept in static fields. handleCameraResult or handleGalleryResult must then be called
 * with the activity result to answer that stored session. Each image sent back is decoded, turned
 * to match its EXIF orientation, compressed to JPEG at quality 100 and Base64-encoded into JSON.
 * Paths from callers or the media store are made canonical and accepted only inside external
 * storage before they are read or deleted.
 */
package rentavia.camera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

import rentavia.camera.barcode.BarcodeScannerService;
import rentavia.camera.errors.CameraServiceError;
import rentavia.camera.model.CameraErrorDTO;
import rentavia.camera.model.DeleteImagesDTO;
import rentavia.camera.model.ReadImageDTO;
import rentavia.errors.APIErrorDTO;
import rentavia.errors.InvalidUserInputException;
import rentavia.errors.WellKnownErrorCode;
import rentavia.util.FileUtil;
import rentavia.util.HttpUtil;
import rentavia.util.JsonUtil;
import rentavia.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.MainActivity;

/**
 * The methods below carrying RequestMapping serve POST "/", DELETE "/" and POST "scanner" under
 * this "camera" prefix.
 */
@RequestMapping("camera")
public final class CameraService {

    /**
     * Number of file names saveToGallery tries when the target already exists: calls with retries
     * 5, 4, 3, 2 and 1 each test one name, and the call with 0 gives up with null.
     */
    private static final int MAX_IMAGE_SAVE_TRIES = 5;

    private static final Logger log = LoggerFactory.getLogger(CameraService.class);

    /**
     * Request codes passed to startActivityForResult: openCamera uses 1, the gallery pick in
     * photoGallery uses 2, and the chooser in openImagePickerIntent uses 3.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_PHOTO_SELECT = 2;
    public static final int REQUEST_PICKER = 3;

    /**
     * Authority handed to FileProvider.getUriForFile; it has to match a provider declared for the
     * app for any capture URI to be built.
     */
    private static final String FILE_PROVIDER = "ge.com.mobileenterprise.fileprovider";
    private static final int INTERNAL_ERROR_CODE = 500;
    private static final int SUCCESS_CODE = 200;
    /**
     * Every APIErrorDTO this class sends carries this code, including the generic 500 for a failed
     * deletion.
     */
    private static final WellKnownErrorCode IMAGE_DTO_INVALID = WellKnownErrorCode.DELETE_IMAGES_SESSION_DTO_INVALID;
    /**
     * Body sent when JsonUtil cannot turn a DTO into JSON.
     */
    private static final String DEFAULT_ERROR_JSON = "{\"error\": \"Could not serialize object\"}";

    /**
     * Values of destinationType; only 1 is checked, and it makes a captured photo also get copied
     * into the public pictures collection.
     */
    private static final int DESTINATION_TYPE_TO_GALLERY = 0;
    private static final int DESTINATION_TYPE_SAVE_TO_GALLERY = 1;

    /**
     * Values of sourceType; getCamera tests 2 and 0 first, and any other value, 1 included, falls
     * through to the mediaType checks.
     */
    private static final int SOURCE_TYPE_USE_PHOTO_GALLERY = 0;
    private static final int SOURCE_TYPE_MEDIA_TYPE = 1;
    private static final int SOURCE_TYPE_PICKER = 2;

    /**
     * Values of mediaType, read only when sourceType is neither 0 nor 2.
     */
    private static final int MEDIA_TYPE_IMAGE_CAPTURE = 0;
    private static final int MEDIA_TYPE_VIDEO_CAPTURE = 1;

    /**
     * Set only by openImagePickerIntent; openCamera builds its own local URI with the same name
     * and leaves this field untouched.
     */
    private Uri outputFileUri;
    /**
     * Static so the path outlives the request until handleCameraResult reads it; each
     * createImageFile call overwrites it, so only the newest capture file is ever read.
     */
    private static String mCurrentPhotoPath;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Session of the latest POST "/", answered later by the result handlers; a new POST replaces
     * it.
     */
    private static ServiceSession session;
    /**
     * Written on every POST "/" and read in handleCameraResult, so it reflects the latest request.
     */
    private static volatile boolean storeInGallery = false;
    /**
     * Created lazily by getBarcodeScannerService.
     */
    private static volatile BarcodeScannerService barcodeScannerService;

    /**
     * sourceType wins over mediaType: sourceType 2 opens the chooser and 0 the gallery whatever
     * mediaType says, while sourceType 1 with mediaType 0 opens still capture. Only the gallery
     * branch with a reference answers here; the others launch an activity and leave the response
     * to a result handler.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/")
    public void getCamera(ServiceSession session,
                          @RequestParam(location = ParamLocation.BODY, value = "mediaType") int mediaType,
                          @RequestParam(location = ParamLocation.BODY, value = "sourceType") int sourceType,
                          @RequestParam(location = ParamLocation.BODY, required = false, value = "reference") String reference,
                          @RequestParam(location = ParamLocation.BODY, required = false, value = "destinationType") Integer destinationType)
    {
        // Stored before branching so the later result handler answers this request.
        CameraService.session = session;
        log.debug("POST request to camera service");
        // A null destinationType or any value other than 1 gives false, so an earlier request's
        // choice never carries over.
        storeInGallery = destinationType != null && destinationType == DESTINATION_TYPE_SAVE_TO_GALLERY;
        if (sourceType == SOURCE_TYPE_PICKER) {
            openImagePickerIntent();
        }
        else if (sourceType == SOURCE_TYPE_USE_PHOTO_GALLERY) {
            // Only IOException and JSONException are handled here; the SecurityException that
            // normalizePath throws for a path outside external storage leaves this method.
            try {
                // Null means no reference was given and the gallery picker was launched; the
                // answer then comes from handleGalleryResult.
                final JSONObject imgJson = photoGallery(reference);
                if (imgJson != null) {
                    session.respondWithStatusCodeAndJSON(SUCCESS_CODE, imgJson);
                }
            }
            catch (IOException | JSONException e) {
                log.error("Failed to load photo from gallery | " + e.getMessage(), e);
                session.respondWithStatusCodeAndBody(INTERNAL_ERROR_CODE, "{\"error\":\"" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()) + "\"}");
            }
        }
        else if (mediaType == MEDIA_TYPE_IMAGE_CAPTURE) {
            // openCamera returns without launching anything when no activity can handle the
            // intent.
            openCamera(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        else if (mediaType == MEDIA_TYPE_VIDEO_CAPTURE) {
            openCamera(MediaStore.ACTION_VIDEO_CAPTURE);
        }
    }

    /**
     * Validation failures get 422, but once the list is valid the 200 is sent and the session
     * completed before any file is touched, so a failure on one file is only logged.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/")
    public void deleteImages(ServiceSession session) {
        log.debug("DELETE request to camera service");
        try {
            final String requestBody = session.request().rawBody();
            final List<String> images = mapDeleteImagesDTO(requestBody).getImages();
            // A body that parses yet yields a null list is handled as invalid input and answered
            // with 422 in the first catch.
            if (images == null) {
                throw new InvalidUserInputException(IMAGE_DTO_INVALID, "Images list is null");
            }
            session.respondWithStatusCodeAndCompleteSession(SUCCESS_CODE);
            if (images.isEmpty()) {
                return;
            }
            images
                .stream()
                .filter(image -> !StringUtil.isEmpty(image))
                .forEach(this::deleteRequestedImage);
            log.info("Request to delete images executed");
        }
        catch (InvalidUserInputException e) {
            final String message = "Could not map the delete images request body correctly, check data validity|" + e.getMessage();
            HttpUtil.respondWithError(session, 422, new APIErrorDTO(IMAGE_DTO_INVALID, message));
            log.error(message);
        }
        catch (Exception e) {
            // Catches anything else, such as a failure while reading the raw body, and answers
            // 500.
            final String message = "Deletion of requested images failed|" + e.getMessage();
            HttpUtil.respondWithError(session, INTERNAL_ERROR_CODE, new APIErrorDTO(IMAGE_DTO_INVALID, message));
            log.error(message);
        }
    }

    /**
     * Hands the session to the shared scanner instance, which is responsible for answering it.
     */
    @RequestMapping(method = RequestMethod.POST, value = "scanner")
    public void scan(ServiceSession session) {
        getBarcodeScannerService().scan(session);
    }

    /**
     * Synchronized so the null check and creation happen as one step and concurrent callers share
     * a single instance.
     */
    public synchronized static BarcodeScannerService getBarcodeScannerService() {
        if (barcodeScannerService == null) {
            barcodeScannerService = new BarcodeScannerService();
        }
        return barcodeScannerService;
    }

    /**
     * encodeImage returns an empty string when the EXIF data cannot be read, so image_data may be
     * empty while image_reference still echoes the path.
     */
    private JSONObject retrievePhotoFromGallery(String reference) throws JSONException {
        final String base64String = encodeImage(reference);
        log.debug(">>>>>>>>>>> Base64 encoded length: " + base64String.length());
        final JSONObject jsonData = new JSONObject();
        jsonData.put("image_reference", reference);
        jsonData.put("image_data", base64String);
        return jsonData;
    }

    /**
     * Creates the temp file first so mCurrentPhotoPath points at it, then passes its content URI
     * as EXTRA_OUTPUT so the camera app writes there and handleCameraResult can read it. If the
     * file cannot be created, nothing is launched and only a log line remains.
     */
    private void openCamera(String imageCaptureType) {
        final Intent takePictureIntent = new Intent(imageCaptureType);
        if (takePictureIntent.resolveActivity(MainActivity.instance.getPackageManager()) == null) {
            return;
        }

        File photoFile = null;
        try {
            photoFile = createImageFile();
        }
        catch (IOException ex) {
            log.error("error occurred while creating the destination image file: '{}'", ex.getMessage());
        }
        if (photoFile != null) {
            final Uri outputFileUri = getUriForFile(photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            MainActivity.instance.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
        else {
            log.debug("*********** Could not create files in external files directory for pictures!");
        }
    }

    /**
     * With no reference it starts the picker and returns null; with one it makes the path
     * canonical, checks it and reads the file at once.
     */
    private JSONObject photoGallery(String reference) throws JSONException, IOException {
        JSONObject jsonData = null;
        if (reference == null) {
            // Let the user pick an image from a gallery application
            Intent galleryIntent = new Intent(
                    Intent.ACTION_PICK, MediaStore.Images.Media.
                    EXTERNAL_CONTENT_URI);
            MainActivity.instance.startActivityForResult(galleryIntent, REQUEST_PHOTO_SELECT);
        }
        else {
            reference = normalizePath(reference);
            jsonData = retrievePhotoFromGallery(reference);
        }
        return jsonData;
    }

    /**
     * getCanonicalPath resolves "..", "." and symbolic links before the check. Path.startsWith
     * compares whole name elements, so with a root of /sdcard the input /sdcard/Pictures/../a.jpg
     * becomes /sdcard/a.jpg and passes, while /sdcardX/a.jpg fails. A string Paths.get cannot
     * parse throws InvalidPathException, an IllegalArgumentException.
     */
    private String normalizePath(String reference) throws IOException {
        final String normalizedPath = Paths.get(reference).toFile().getCanonicalPath();
        // only paths inside the external storage are accepted
        if (!Paths.get(normalizedPath).startsWith(Environment.getExternalStorageDirectory().getCanonicalPath())) {
            throw new SecurityException(String.format("Incorrect path %s", reference));
        }
        return normalizedPath;
    }

    /**
     * createTempFile puts random digits between prefix and suffix, giving names like
     * JPEG_yyyyMMdd_HHmmss_<digits>.jpg, so two captures in the same second still get different
     * files in the app's external pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = "JPEG_" + timeStamp + "_";
        final File storageDir = MainActivity.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for handling the capture result
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Builds a chooser whose main choice is the gallery pick and whose extra entries are one
     * explicit capture intent per installed camera activity, each told to write to outputFileUri.
     * Whatever the user picks reports back under REQUEST_PICKER.
     */
    private void openImagePickerIntent() {
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile = null;
        try {
            imageFile = createImageFile();
        }
        catch (IOException ex) {
            log.error("Exception thrown in createImageFile(): " + ex.getMessage());
        }
        if (imageFile != null) {
            outputFileUri = getUriForFile(imageFile);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        }

        final List<Intent> cameraIntents = new ArrayList<>();
        final PackageManager packageManager = MainActivity.instance.getPackageManager();

        for (final ResolveInfo res : packageManager.queryIntentActivities(captureIntent, 0)) {
            final String packageName = res.activityInfo.packageName;
            // Copies the capture intent and pins it to this package and activity so each chooser
            // entry opens exactly that camera app.
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        MainActivity.instance.startActivityForResult(chooserIntent, REQUEST_PICKER);
    }

    /**
     * Decodes the file, turns it to match its EXIF orientation and encodes it; an IOException
     * while reading EXIF gives an empty string instead of an error.
     */
    private String encodeImage(String imagePath) {
        final Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        Bitmap rotatedBitmap;
        try {
            rotatedBitmap = rotateImageIfRequired(bitmap, imagePath);
        }
        catch (IOException ex) {
            log.error("Exception thrown in encodeImage(): " + ex.getMessage());
            return "";
        }
        return processImageBitmap(rotatedBitmap);
    }

    /**
     * Same pipeline for an open descriptor, used for content URIs returned by the gallery picker.
     */
    private String encodeImage(FileDescriptor fileDescriptor) {
        final Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);

        Bitmap rotatedBitmap;
        try {
            rotatedBitmap = rotateImageIfRequired(bitmap, fileDescriptor);
        }
        catch (IOException ex) {
            log.error("Exception thrown in encodeImage(): " + ex.getMessage());
            return "";
        }
        return processImageBitmap(rotatedBitmap);
    }

    /**
     * Quality 100 keeps full JPEG quality; NO_WRAP leaves out line breaks, so the result is a
     * single line that fits straight into a JSON string.
     */
    private String processImageBitmap(Bitmap rotatedBitmap) {
        final ByteArrayOutputStream bao = new ByteArrayOutputStream();
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
        return Base64.encodeToString(bao.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * ExifInterface reads the orientation tag from the file at this path.
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, String imagePath) throws IOException {
        final ExifInterface ei = new ExifInterface(imagePath);
        return rotateImageWithExif(img, ei);
    }

    private static Bitmap rotateImageIfRequired(Bitmap img, FileDescriptor fileDescriptor) throws IOException {
        final ExifInterface ei = new ExifInterface(fileDescriptor);
        return rotateImageWithExif(img, ei);
    }

    /**
     * Only the three plain rotation tags are handled; a missing tag reads as ORIENTATION_NORMAL,
     * and it and every other value, mirrored ones included, return the bitmap unchanged.
     */
    private static Bitmap rotateImageWithExif(Bitmap img, ExifInterface ei) {
        final int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * createBitmap with the full area and a rotating matrix yields a new bitmap sized to the
     * rotated bounds, so a 4000x3000 image turned 90 degrees becomes 3000x4000. The input is
     * recycled afterwards, so callers must use only the returned bitmap.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        final Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Reads the file named by mCurrentPhotoPath instead of the intent data, because EXTRA_OUTPUT
     * made the camera write there. A result code other than RESULT_OK is answered with 500 and the
     * code as the error value.
     */
    public void handleCameraResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                log.debug(">>>>>>>>>>> Result data " + data.getDataString());
            }
            else {
                log.debug("No Result data <<<<<<<<<<<<<<<<");
            }
            JSONObject jsonData;
            try {
                final String base64String = encodeImage(mCurrentPhotoPath);
                log.debug(">>>>>>>>>>> Base64 encoded length: " + base64String.length());
                jsonData = new JSONObject();
                jsonData.put("image_data", base64String);
                // Reads the flag from the latest getCamera call.
                if (storeInGallery) {
                    // Must run before the finally block deletes mCurrentPhotoPath, because
                    // saveToGallery decodes that same file. If every name is taken it returns
                    // null, and org.json drops a key put with a null value, so image_reference is
                    // then left out.
                    jsonData.put("image_reference", saveToGallery(Paths.get(mCurrentPhotoPath).getFileName().toString()));
                }
            }
            catch (Exception ex) {
                // Quotes in the message are escaped so the hand-built body stays valid JSON.
                session.respondWithStatusCodeAndBody(INTERNAL_ERROR_CODE, "{\"error\":\"" + ex.getMessage().replace("\"", "\\\"") + "\n" + Arrays.toString(ex.getStackTrace()) + "\"}");
                return;
            }
            finally {
                // Runs after success and after the catch's return alike, so the temp file is
                // removed either way.
                deleteFile(mCurrentPhotoPath);
            }
            session.respondWithStatusCodeAndJSON(SUCCESS_CODE, jsonData);
        }
        else {
            log.debug("Result code not ok " + resultCode);
            session.respondWithStatusCodeAndBody(INTERNAL_ERROR_CODE, "{\"error\":\"" + resultCode + "\"}");
        }
    }

    /**
     * From Android Q on it inserts a MediaStore row under Pictures and finds its file path through
     * the DATA column; before Q it writes straight into the public Pictures folder. On a name
     * clash it retries under a new name, and any other failure deletes the partial output and
     * rethrows wrapped in RuntimeException, which handleCameraResult answers with 500.
     */
    private String saveToGallery(String imageName, final int retries) {
        // retries counts down once per name clash; when it reaches 0, null is returned.
        if ((retries - 1) < 0) {
            return null;
        }
        OutputStream fos = null;
        File outputFile = null;
        try {
            final Callable<OutputStream> callable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                final ContentResolver resolver = MainActivity.instance.getContentResolver();
                final Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                // getFilePathFromImageUri also runs normalizePath, so the row's path must lie
                // under external storage or a SecurityException is thrown.
                outputFile = new File(getFilePathFromImageUri(resolver, imageUri));
                callable = () -> resolver.openOutputStream(Objects.requireNonNull(imageUri));
            }
            else {
                final String imagesDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getAbsolutePath();
                outputFile = new File(imagesDir, imageName);
                final File finalOutputFile = outputFile;
                callable = () -> new FileOutputStream(finalOutputFile);
            }
            if (outputFile.exists()) {
                log.warn("file '{}' already exists, trying to save image with different name", outputFile.getAbsolutePath());
                // Position is 5 minus (retries minus 1), so the first clash uses 1. The new name
                // is built from the previous one, so suffixes pile up: a.jpg becomes
                // a_1_<uuid>.jpg and then a_1_<uuid>_2_<uuid>.jpg.
                return saveToGallery(reGenerateImageName(imageName, MAX_IMAGE_SAVE_TRIES - (retries - 1)), retries - 1);
            }
            // Save the bitmap using the most appropriate method
            fos = callable.call();
            // Decodes the original capture again instead of reusing a rotated bitmap, so the
            // gallery copy keeps the pixels as the camera stored them.
            Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            return outputFile.getAbsolutePath();
        }
        catch (Exception ex) {
            if (outputFile != null) {
                deleteFile(outputFile.getAbsolutePath());
            }
            throw new RuntimeException(ex);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    // suppress since it is safe
                }
            }
        }
    }

    /**
     * Starts saving with the full retry budget.
     */
    private String saveToGallery(String imageName) {
        return saveToGallery(imageName, MAX_IMAGE_SAVE_TRIES);
    }

    /**
     * getBaseName drops the folder and extension, and getExtension returns the extension without
     * its dot, so the result has the form base_position_uuid.ext.
     */
    private String reGenerateImageName(String imageName, int position) {
        final String onlyFileName = FilenameUtils.getBaseName(imageName);
        final String onlyExtension = FilenameUtils.getExtension(imageName);
        return String.format("%s_%s_%s.%s", onlyFileName, position, UUID.randomUUID().toString(), onlyExtension);
    }

    /**
     * Any exception from Jackson, for malformed JSON, wrong types or a missing body, becomes
     * InvalidUserInputException and thus a 422.
     */
    private DeleteImagesDTO mapDeleteImagesDTO(String requestBody) throws InvalidUserInputException {
        try {
            return objectMapper.readValue(requestBody, DeleteImagesDTO.class);
        }
        catch (Exception e) {
            throw new InvalidUserInputException(IMAGE_DTO_INVALID, "Invalid input data format");
        }
    }

    /**
     * Refuses paths that cannot be made canonical, cannot be parsed or lie outside external
     * storage; each refusal is logged and that entry skipped.
     */
    private void deleteRequestedImage(String image) {
        final String path;
        try {
            path = normalizePath(image);
        }
        catch (IOException | SecurityException | IllegalArgumentException ex) {
            log.error("Refused to delete file '{}' outside external storage", image);
            return;
        }
        deleteFile(path);
    }

    /**
     * Deletes the given file
     *
     * @param path full path of the file to be deleted
     */
    private void deleteFile(String path) {
        // An empty path means there is nothing to delete.
        if (StringUtil.isEmpty(path)) {
            return;
        }
        try {
            // From Android Q on, the file is deleted through the content resolver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // FileProvider.getUriForFile throws IllegalArgumentException for a file outside
                // the provider's configured roots; the last catch logs that case.
                final Uri imageUri = getUriForFile(new File(path));
                MainActivity.instance.getContentResolver().delete(imageUri, null, null);
            }
            else {
                Files.delete(Paths.get(path));
            }
        }
        catch (NoSuchFileException ex) {
            // NoSuchFileException and DirectoryNotEmptyException come only from Files.delete on
            // the pre-Q path; all failures are only logged and never reach the caller.
            log.error("The required file '{}' is absent", path);
        }
        catch (DirectoryNotEmptyException ex) {
            log.error("Deletion of entire directory '{}' is forbidden", path);
        }
        catch (SecurityException ex) {
            log.error("Security issue, no access to the specified file '{}'", path);
        }
        catch (IOException | IllegalArgumentException ex) {
            log.error("Could not delete the image file '{}'|unexpected error: '{}'", path, ex.getMessage());
        }
    }

    /**
     * Builds a content URI for the file under the FILE_PROVIDER authority, for camera output and
     * for deletion from Android Q on.
     */
    private Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(MainActivity.instance, FILE_PROVIDER, file);
    }

    /**
     * Needs RESULT_OK and a data URI. It resolves the file path for the reference, encodes the
     * image through a descriptor and sends both as a ReadImageDTO; CameraServiceError and
     * IOException are answered with 500.
     */
    public void handleGalleryResult(int resultCode, Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                final ContentResolver resolver = MainActivity.instance.getContentResolver();
                final Uri imageUri = data.getData();
                final String imagePath = getFilePathFromImageUri(resolver, imageUri);
                final String serializedImageData = getSerializedImageData(resolver, imageUri);
                final String json = JsonUtil.toStrictJson(new ReadImageDTO(imagePath, serializedImageData));
                // A null from serialization turns into 500 with the default error body instead of
                // an empty 200.
                final int statusCode = json == null ? INTERNAL_ERROR_CODE : SUCCESS_CODE;
                session.respondWithStatusCodeAndBody(statusCode, json == null ? DEFAULT_ERROR_JSON : json);
            }
            else {
                log.error("Result code returned from media store intent contains error: " + resultCode);
                final CameraErrorDTO errorDTO = new CameraErrorDTO("Could not return image");
                session.respondWithStatusCodeAndBody(INTERNAL_ERROR_CODE, JsonUtil.toStrictJson(errorDTO, DEFAULT_ERROR_JSON));
            }
        }
        catch (CameraServiceError ex) {
            log.error("Internal camera service error: " + ex.getMessage());
            session.respondWithStatusCodeAndBody(INTERNAL_ERROR_CODE, JsonUtil.toStrictJson(ex, DEFAULT_ERROR_JSON));
        }
        catch (IOException ex) {
            log.error("IO exception during reading image: " + ex.getMessage());
            session.respondWithStatusCodeAndBody(INTERNAL_ERROR_CODE, DEFAULT_ERROR_JSON);
        }
    }

    /**
     * Reads the DATA column of the first row and makes that path canonical; an empty or null
     * cursor or a missing column throws CameraServiceError, with the cursor closed first.
     */
    private String getFilePathFromImageUri(ContentResolver resolver, Uri imageUri) throws CameraServiceError, IOException {
        final Cursor docCursor = resolver.query(imageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (docCursor == null || docCursor.getCount() < 1) {
            if (docCursor != null) {
                docCursor.close();
            }
            throw new CameraServiceError("Could not return image");
        }
        docCursor.moveToFirst();
        final int columnIndex = docCursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (columnIndex < 0) {
            docCursor.close();
            throw new CameraServiceError("Could not return image");
        }
        final String pathToImage = normalizePath(docCursor.getString(columnIndex));
        docCursor.close();
        return pathToImage;
    }

    /**
     * Runs both FileUtil guards on the URI before opening it read-only; a missing descriptor
     * closes the handle and throws, and on success the handle is closed after encoding.
     */
    private String getSerializedImageData(ContentResolver resolver, Uri imageUri) throws FileNotFoundException, CameraServiceError {
        FileUtil.guardFilePathTraversalAttack(imageUri.toString());
        FileUtil.guardFileForImageType(resolver, imageUri);
        final ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(imageUri, "r");
        if (parcelFileDescriptor == null || parcelFileDescriptor.getFileDescriptor() == null) {
            FileUtil.closeHandler(parcelFileDescriptor);
            throw new CameraServiceError("Internal error, could not capture picked image");
        }
        final String serializedImageData = encodeImage(parcelFileDescriptor.getFileDescriptor());
        FileUtil.closeHandler(parcelFileDescriptor);
        return serializedImageData;
    }
}
