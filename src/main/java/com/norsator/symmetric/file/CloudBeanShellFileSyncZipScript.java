/*
 * Writes into the inherited script buffer a BeanShell program that applies a file sync batch to
 * cloud storage. buildScriptStart emits imports, counters and the helper functions. Lines added
 * after it can call putFile and deleteFile, and buildScriptEnd emits the closing return. Each
 * helper turns the target into a scheme, a bucket or container, and a key. It then builds a new S3
 * or Azure client from the engine's parameters for that single call.
 */
package com.norsator.symmetric.file;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.file.FileSyncZipScript;

/**
 * The BeanShell script of a file sync zip whose files go to cloud storage: it defines putFile and
 * deleteFile for target directories named s3://bucket/dir or azure://container/dir, and reads the
 * credentials from the file.sync.s3.* and file.sync.azure.* parameters of the engine that runs it
 * (bound as "engine"), decrypting values that start with "enc:" as the file trackers do.
 */
public class CloudBeanShellFileSyncZipScript extends FileSyncZipScript {

    /**
     * Supplies this node's id for the script header; the generated code uses a separate variable
     * named engine, bound when the script runs.
     */
    protected ISymmetricEngine engine;

    public CloudBeanShellFileSyncZipScript(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public String getScriptFileName() {
        // The .bsh suffix marks the file as a BeanShell script.
        return "sync.bsh";
    }

    @Override
    public void buildScriptStart(StringBuilder batchesInFile) {
        // The first generated line is a comment holding this node's id and the batch list text as
        // given.
        script.append("// File sync from node ").append(engine.getNodeService().findIdentityNodeId())
                .append(", batches: ").append(batchesInFile).append("\n");
        script.append("import java.io.File;\n");
        script.append("import com.amazonaws.auth.AWSStaticCredentialsProvider;\n");
        script.append("import com.amazonaws.auth.BasicAWSCredentials;\n");
        script.append("import com.amazonaws.services.s3.AmazonS3ClientBuilder;\n");
        script.append("import com.azure.storage.blob.BlobContainerClientBuilder;\n");
        // putFile and deleteFile increment these counters, and the closing line returns their sum.
        script.append("int filesPut = 0;\n");
        script.append("int filesDeleted = 0;\n");
        script.append("String cloudParameter(String name) {\n");
        script.append("    String value = engine.getParameterService().getString(name);\n");
        // Values starting with "enc:" lose the prefix and have the rest decrypted by the engine's
        // security service; other values, null included, are returned unchanged.
        script.append("    if (value != null && value.startsWith(\"enc:\")) {\n");
        script.append("        value = engine.getSecurityService().decrypt(value.substring(\"enc:\".length()));\n");
        script.append("    }\n");
        script.append("    return value;\n");
        script.append("}\n");
        // "s3://bucket/a/b" + "c" + "f.txt" -> { "s3://", "bucket", "a/b/c/f.txt" }
        script.append("String[] cloudLocation(String targetBaseDir, String targetRelativeDir, String targetFileName) {\n");
        // Any base dir that does not start with the S3 prefix is handled as Azure, and the prefix
        // constants are written into the script as literals.
        script.append("    String prefix = targetBaseDir.startsWith(\"").append(FileConstants.S3_URI_PREFIX).append("\") ? \"")
                .append(FileConstants.S3_URI_PREFIX).append("\" : \"").append(FileConstants.AZURE_URI_PREFIX).append("\";\n");
        script.append("    String path = targetBaseDir.substring(prefix.length());\n");
        script.append("    if (targetRelativeDir != null && targetRelativeDir.length() > 0 && !targetRelativeDir.equals(\".\")) {\n");
        script.append("        path = path + \"/\" + targetRelativeDir;\n");
        script.append("    }\n");
        script.append("    path = path + \"/\" + targetFileName;\n");
        script.append("    int slash = path.indexOf('/');\n");
        script.append("    return new String[] { prefix, path.substring(0, slash), path.substring(slash + 1).replaceAll(\"/+\", \"/\") };\n");
        script.append("}\n");
        script.append("Object s3Client() {\n");
        // The S3 client is built from the account key, secret key and region parameters each time
        // a file is put or deleted.
        script.append("    BasicAWSCredentials credentials = new BasicAWSCredentials(cloudParameter(\"file.sync.s3.account.key\"), cloudParameter(\"file.sync.s3.secret.key\"));\n");
        script.append("    return AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(credentials))\n");
        script.append("            .withRegion(cloudParameter(\"file.sync.s3.region\")).build();\n");
        script.append("}\n");
        script.append("Object azureContainer(String container) {\n");
        // The endpoint is formed from the account name under blob.core.windows.net and
        // authenticated with the SAS token parameter.
        script.append("    return new BlobContainerClientBuilder().endpoint(\"https://\" + cloudParameter(\"file.sync.azure.account.name\") + \".blob.core.windows.net\")\n");
        script.append("            .sasToken(cloudParameter(\"file.sync.azure.sas.token\")).containerName(container).buildClient();\n");
        script.append("}\n");
        script.append("void putFile(String targetBaseDir, String targetRelativeDir, String targetFileName, File sourceFile) {\n");
        script.append("    String[] location = cloudLocation(targetBaseDir, targetRelativeDir, targetFileName);\n");
        script.append("    if (location[0].equals(\"").append(FileConstants.S3_URI_PREFIX).append("\")) {\n");
        script.append("        s3Client().putObject(location[1], location[2], sourceFile);\n");
        script.append("    } else {\n");
        // Passing true to uploadFromFile overwrites a blob that already exists.
        script.append("        azureContainer(location[1]).getBlobClient(location[2]).uploadFromFile(sourceFile.getPath(), true);\n");
        script.append("    }\n");
        script.append("    filesPut++;\n");
        script.append("}\n");
        script.append("void deleteFile(String targetBaseDir, String targetRelativeDir, String targetFileName) {\n");
        script.append("    String[] location = cloudLocation(targetBaseDir, targetRelativeDir, targetFileName);\n");
        script.append("    if (location[0].equals(\"").append(FileConstants.S3_URI_PREFIX).append("\")) {\n");
        script.append("        s3Client().deleteObject(location[1], location[2]);\n");
        script.append("    } else {\n");
        // deleteIfExists does not fail on a missing blob, and the counter is incremented either
        // way.
        script.append("        azureContainer(location[1]).getBlobClient(location[2]).deleteIfExists();\n");
        script.append("    }\n");
        script.append("    filesDeleted++;\n");
        script.append("}\n");
    }

    @Override
    public void buildScriptEnd() {
        // The script's result is the number of files put plus the number deleted.
        script.append("return filesPut + filesDeleted;\n");
    }
}
