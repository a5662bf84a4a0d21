package com.dalvitor.sync.service;

import com.dalvitor.sync.api.DalvitorApi;
import com.dalvitor.sync.api.DriveApi;
import com.dalvitor.sync.api.OAuthApi;
import com.dalvitor.sync.api.SmpFile;
import com.dalvitor.sync.api.SmpFileApi;
import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.datasource.DataFileTransformer;
import com.dalvitor.sync.events.Events;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.FileManager;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.Log;

import java.io.File;
import java.io.IOException;

import juno.http.RequestBody;
import juno.util.Strings;

import org.json.JSONObject;

/**
 * Envia o resultado da transformação de dados para o destino configurado no perfil de sincronização.
 */
public class Sync
{
    /**
     * Inicia o processo de sincronização com base no modelo fornecido e no resultado da transformação de dados. Com base no tipo de
     * destino especificado no modelo, delega a sincronização para métodos específicos.
     *
     * @param model
     *            O modelo de perfil de sincronização configurado.
     * @param transformedResult
     *            O resultado da transformação dos dados.
     * @throws Exception
     *             Em caso de erros durante o processo de sincronização.
     */
    public static void startSync(SyncProfile model, DataFileTransformer.Result transformedResult) throws Exception
    {
        // Exactly one destination is used per profile. An unknown type throws, which for a watched
        // file means it gets renamed to ".failed".
        switch (model.destinationType)
        {
            case DRIVE:
                uploadToGoogleDrive(model, transformedResult);
                break;

            case CLOUD:
                uploadToDalvitorCloud(model, transformedResult);
                break;

            case SMP_CLOUD:
                uploadToSmpCloud(model, transformedResult);
                break;

            case DIRECTORY:
                exportToLocalDirectory(model, transformedResult);
                break;

            default:
                throw new Exception("Unknown destination type " + model.destinationType + " for file upload.");
        }
    }

    /**
     * Faz o upload do arquivo CSV resultante para o Google Drive.
     *
     * @param model
     *            O modelo de perfil de sincronização configurado.
     * @param result
     *            O resultado da transformação dos dados.
     * @throws IOException
     *             Em caso de erros durante o upload para o Google Drive.
     */
    public static void uploadToGoogleDrive(SyncProfile model, DataFileTransformer.Result result) throws IOException
    {
        Events.notifyLog(String.format("Uploading file \"%s\" to Google Drive", model.destinationFileName));

        DriveApi driveApi = new DriveApi(new OAuthApi(model.uuid));
        // The shown name is the one returned by Drive after upload, which may differ from
        // destinationFileName.
        String uploadedFileName = driveApi.uploadCsvFile(model.appType.folderName, model.destinationFileName, result.csvFile).getName();

        Events.notifySuccess(Lang.get("file.uploaded", uploadedFileName));
    }

    /**
     * Sincroniza o arquivo XLSX temporário com a nuvem. Com verificação de hash para determinar se houve alteração.
     *
     * @param model
     *            O modelo de perfil de sincronização configurado.
     * @param result
     *            O resultado da transformação dos dados.
     * @throws Exception
     *             Em caso de erros durante a sincronização com a nuvem.
     */
    public static void uploadToDalvitorCloud(SyncProfile model, DataFileTransformer.Result result) throws Exception
    {
        final DalvitorApi api = DalvitorApi.getInstance();

        JSONObject hashResponse = api.getHash( //
                model.destinationFileName, //
                model.cloud.idToken, //
                model.cloud.secretToken //
        ).sync();

        Log.i(hashResponse.toString(1));

        String serverHash = hashResponse.optString("hash", "");
        String status = hashResponse.optString("response", "");
        // Only a response of exactly "Error" aborts. A missing or different status carries on to
        // the hash check.
        if ("Error".equals(status))
        {
            throw new Exception(hashResponse.optString("message", "An error occurred while retrieving the file hash."));
        }

        Events.notifyLog(String.format("File: \"%s\" | Server hash: \"%s\" | Local hash: \"%s\"", //
                model.destinationFileName, serverHash, result.sha1Checksum));

        final boolean isProcessing = hashResponse.optBoolean("isProcessing", false);
        // While the server is still processing the previous upload, nothing is sent. This is
        // reported, not thrown, so a watched file still counts as processed and receives its
        // after-processing action. SQL tasks simply retry on the next period.
        if (isProcessing)
        {
            // Interrompe a execução e tenta na próxima. O arquivo está na fila de processamento.
            notifyError("File \"" + model.destinationFileName + "\" has not been processed yet.");
            return;
        }

        // Upload happens only when the local SHA-1 differs from the server hash. Equal hashes skip
        // the transfer.
        final boolean upload = !result.sha1Checksum.equals(serverHash);
        if (upload)
        {
            forceUploadToDalvitorCloud(model, result);
        }
        else
        {
            Events.notifySuccess(String.format("The \"%s\" file has no changes", model.destinationFileName));
        }
    }

    public static void forceUploadToDalvitorCloud(SyncProfile model, DataFileTransformer.Result result) throws Exception
    {
        Events.notifyLog(String.format("Uploading file \"%s\" to the cloud", model.destinationFileName));

        final DalvitorApi api = DalvitorApi.getInstance();

        // This destination receives the XLSX file with its column headers and checksum. The other
        // destinations use the CSV file.
        JSONObject uploadResponse = api.upload( //
                result.xlsxFile, //
                model.destinationFileName, //
                result.columnHeaders, //
                result.sha1Checksum, //
                model.cloud.idToken, //
                model.cloud.secretToken //
        ).sync();

        // Any status other than "success" is reported, not thrown, so callers treat the file as
        // processed.
        if ("success".equals(uploadResponse.optString("status", "error")))
        {
            Events.notifySuccess(Lang.get("file.uploaded", model.destinationFileName));
        }
        else
        {
            String message = uploadResponse.optString("message", "An error occurred while uploading the file:" + uploadResponse.toString(1));
            String message2 = uploadResponse.optString("message2", "");

            String errorMessage = Strings.join(new String[] {
                    message,
                    message2
            }, "\n");
            notifyError(errorMessage);
        }
    }

    /**
     * Sincroniza o arquivo CSV temporário com o SMP Cloud.
     *
     * @param model
     *            O perfil de destino modelo.
     * @param result
     *            O resultado da transformação dos dados.
     * @throws Exception
     *             Em caso de erros durante a sincronização com o SMP Cloud.
     */
    public static void uploadToSmpCloud(SyncProfile model, DataFileTransformer.Result result) throws Exception
    {
        Events.notifyLog(String.format("Uploading file \"%s\" to the cloud", model.destinationFileName));

        // ".csv" is appended unless the name already ends with it, in any case. So "Sales" becomes
        // "Sales.csv", while "sales.CSV" stays as it is.
        final String destinationFileName = model.destinationFileName.toLowerCase().endsWith(".csv") ? model.destinationFileName
                : model.destinationFileName + ".csv";

        final SmpFileApi api = SmpFileApi.INSTANCE;
        // A fresh login is done on every upload.
        api.login(model.smpCloud.email, model.smpCloud.password).sync();

        SmpFile cloudFile = api.search(destinationFileName).sync();

        // Replacing is done as delete then create. If create fails after the delete, the remote
        // file is absent until the next successful sync.
        if (cloudFile != null)
            api.delete(cloudFile.id).sync();

        RequestBody requestBody = RequestBody.create("text/comma-separated-values", result.csvFile);
        api.create(destinationFileName, requestBody).sync();

        Events.notifySuccess(Lang.get("file.uploaded", destinationFileName));
    }

    /**
     * Exporta o arquivo CSV temporário para um diretório local.
     *
     * @param model
     *            O modelo de perfil de sincronização configurado.
     * @param transformedResult
     *            O resultado da transformação dos dados.
     * @throws IOException
     *             Em caso de erros durante a exportação para o diretório local.
     */
    public static void exportToLocalDirectory(SyncProfile model, DataFileTransformer.Result transformedResult) throws IOException
    {
        // Exports go to the "Local" folder under the application home.
        File exportDirectory = FileManager.dir(AppConfigs.APP_HOME_DIRECTORY_PATH, "Local");

        String exportFileName = model.destinationFileName.toLowerCase().endsWith(".csv") ? model.destinationFileName
                : model.destinationFileName + ".csv";

        File exportFile = new File(exportDirectory, exportFileName);
        FileManager.copy(transformedResult.csvFile, exportFile);

        Events.notifySuccess(String.format("The file was exported in \"%s\"", exportFile));
    }

    /**
     * Notifica um erro ocorrido durante o processo.
     *
     * @param message
     *            Mensagem de erro a ser notificada.
     */
    public static void notifyError(String message) throws Exception
    {
        Events.notifyError(new FileWatcherError(message));
    }
}
