/*
 * Builds an index from product model to software release to list position out of two line-based
 * product lists: a base list and a user list. The index also keeps that user list and a config
 * repository folder per product up to date. getInstance makes a new instance on every call. The
 * constructor creates the user file if it is missing, then the base file and the user file are
 * loaded in that order into one shared map. Positions keep counting across both loads. The static
 * methods copy a config XML, its help text and its image into a folder named after the product and
 * append that name to the user file. The instance lookups only read the map.
 */
package com.belnozo.model.data.configuration;

import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.AppDataProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.smart.util.LRes;

import org.apache.log4j.Category;

public class JSonProductParameter {

	protected static Category log = Category.getInstance(JSonProductParameter.class.getName());
	
	/**
	 * Both paths sit under the application data directory; the base file is only read here, while
	 * the user file is read, created and rewritten.
	 */
	private static final String PRODUCT_JSON_FILE_PATH     = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/products.json";
	private static final String USER_PRODUCT_JSON_FILE_PATH = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/productsUser.json";
	
	private static JSonProductParameter mSingleton = null;
	
	/**
	 * Raw map from model name to a LinkedHashMap of release to Integer position; linked maps keep
	 * file order for the list getters.
	 */
	private Map        mProductsMap = null;
	/**
	 * Running count of nonblank lines over both loads, never reset between them, so user entries
	 * get positions after all base lines.
	 */
	int iLocation = 0;
	/**
	 * Any earlier instance is dropped and both files are reread on each call, so callers see file
	 * changes. If a user line repeats a base model and release, its higher position replaces the
	 * base one.
	 */
	public static synchronized JSonProductParameter getInstance() {
		if (mSingleton != null) {
			mSingleton = null;
		}
		
		mSingleton = new JSonProductParameter();
		
		mSingleton.loadProductInfo(PRODUCT_JSON_FILE_PATH);
		
		mSingleton.loadProductInfo(USER_PRODUCT_JSON_FILE_PATH);
		
		return mSingleton;
	}
	
	private JSonProductParameter() {
		mProductsMap = null; 
		 iLocation = 0;
	
		 // A missing user file is created as "[", newline, "]" so that loading and
		 // addNewProductIntoJson find a closing bracket; an IOException here is only printed.
		 File userProductsJson = new File(USER_PRODUCT_JSON_FILE_PATH);
		 if(!userProductsJson.exists()){
			 try(FileOutputStream fos = new FileOutputStream(userProductsJson, true))
					{
				        // writing bytes in to byte output stream
				        fos.write("[\n]".getBytes());
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
		 }
	}
	
	/**
	 * Parses text lines, not JSON: the line `  "GD4500_1.2",` loses its comma, quotes and spaces
	 * to give GD4500_1.2, which splits into model GD4500 and release 1.2. For A_B_C the model is A
	 * and the release is C, and B is dropped.
	 */
	private boolean loadProductInfo(String jsonFilePath) {
		if(mProductsMap == null) {
			mProductsMap = new LinkedHashMap();
		}
	
		
		
		try (BufferedReader br = new BufferedReader(new FileReader(jsonFilePath))) {
			String sCurrentLine = "";
			while ((sCurrentLine = br.readLine()) != null) {
				//--> Parse DeviceName
				//--> Remove  Whitespce, comma, square bracket and double quote
				String repS = sCurrentLine.replaceAll("\\s*,\\s*","");
				repS = repS.replace("[","");
				repS = repS.replace("]","");
				repS = repS.replace("\"","");
				repS = repS.trim();

				if(!repS.isEmpty()) {
					//--> Extract Device Model & SW release
					String[] sInfo = repS.split("_");
					if(sInfo.length > 1) {
						String sProdModel = sInfo[0];
						String sProdSwRel = sInfo[sInfo.length-1];

						//--> set DevModel 
						if(mProductsMap.containsKey(sProdModel)) {			
							//--> Recall & set SwRleease					
							Map mapProdSwRel = (LinkedHashMap)mProductsMap.get(sProdModel);
							mapProdSwRel.put(sProdSwRel, iLocation);
						}
						else {
							//--> Init SwRleease - and set its value												
							Map mapProdSwRel = new LinkedHashMap();
							mapProdSwRel.put(sProdSwRel, iLocation);
							//--> set DevModel 
							mProductsMap.put(sProdModel, mapProdSwRel);
						}
					}
					// Every nonblank line advances the count, including lines without an
					// underscore that were not stored.
					iLocation++;
				}
			}							
			return true;
		} catch (IOException e) {
			// A read failure clears the whole map, including entries from an earlier load, but
			// leaves iLocation as it is; getInstance ignores the false result.
			mProductsMap.clear();
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * For a source path ending in /GD4500_1.2.xml, the saved file is config_GD4500_1.2.xml in
	 * folder GD4500_1.2. A name with no underscore, or one ending in an underscore, is rejected.
	 */
	public static String generateNewProductInJsonFile(String filePath) throws Exception{
		// Splits only at the last '/'; a path with no '/' makes the next substring throw
		// StringIndexOutOfBoundsException.
		String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
		String oldFolderName = filePath.substring(0,filePath.lastIndexOf("/"));
		String standardFileName = "";
		if(fileName.contains("config_")) standardFileName = fileName;
		else	standardFileName = "config_" + fileName;
		
		// replaceAll takes regular expressions, so the dot in ".xml" matches any character;
		// config_GD4500_1.2.xml becomes GD4500_1.2.
		String newFolderName = standardFileName.replaceAll("config_","").replaceAll(".xml","");
		if(newFolderName.lastIndexOf("_") == -1 || newFolderName.lastIndexOf("_") == newFolderName.length()-1) throw new Exception(LRes.getString("ILLEGAL_XML_FILE_NAME"));
		
		
		String newFolderPath = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/ConfigRepository/"+newFolderName;
		
		File theDir = new File(newFolderPath);

		// if the directory does not exist, create it
		if (!theDir.exists()) {
			theDir.mkdirs();								
		}
		String newXmlFilePath = newFolderPath + "/" + standardFileName;
		Path src = Paths.get(filePath);
		Path dst = Paths.get(newXmlFilePath);
		// An existing config file with the same name is overwritten.
		Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
		
		//copy help file to new folder
		String newHelpFilePath = newFolderPath + "/helpUrl.txt";
		String oldHelpFilePath = oldFolderName + "/helpUrl.txt";
		File fileHelp = new File(oldHelpFilePath);
	    if(fileHelp.exists() && !fileHelp.isDirectory()) { 
	    	src = Paths.get(oldHelpFilePath);
			dst = Paths.get(newHelpFilePath);
			Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
	    }
	    else {
	    	// If the source folder has no help file, a default help text is written instead.
	    	String textHelp = "helpDevice_2.0";
	    	Files.write(Paths.get(newHelpFilePath), textHelp.getBytes());
	    }
		
		//copy device image to new folder
		String newPngFilePath = newFolderPath + "/device.png";
		String oldPngFilePath = oldFolderName + "/device.png";
		File filePng = new File(oldPngFilePath);
	    // The image is optional: if it is missing, nothing is written in its place.
	    if(filePng.exists() && !filePng.isDirectory()) { 
	    	src = Paths.get(oldPngFilePath);
			dst = Paths.get(newPngFilePath);
			Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
	    }
		
	    
		// The entry is written to the user file once everything is copied, so a failed copy leaves
		// no entry.
		addNewProductIntoJson(newFolderName);
	    
		// The folder name doubles as the product name just added to the user file.
		return newFolderName;
		
	}
	
	
	/**
	 * Appends the name before the closing bracket and adds a comma to every line ending in a
	 * quote. A name already in the file is not added again.
	 */
	public static void addNewProductIntoJson(String newProductName) throws Exception
    {
        Scanner sc = new Scanner(new File(USER_PRODUCT_JSON_FILE_PATH));
        StringBuilder buffer = new StringBuilder();
        
        try (Scanner sc2 = sc){ 
        	while (sc.hasNextLine())
                buffer = buffer.append(sc.nextLine()).append(System.lineSeparator());
        }
        
        String fileContents = buffer.toString();
        
        sc.close();
        
        // The duplicate check is a plain substring test for the quoted name anywhere in the file.
        if (fileContents.contains("\"" + newProductName + "\"")) {
            return;
        }
        
        String oldLine = "]";
        String newLine = "  \"" + newProductName + "\""+ System.lineSeparator() +"]";
        
        // A comma is added after each quote that ends a line, for all three line-break styles, so
        // the entry that was last is no longer last; `  "A"\n]` becomes `  "A",\n]`.
        fileContents = fileContents.replaceAll("\"\r\n", "\",\r\n");
        fileContents = fileContents.replaceAll("\"\r", "\",\r");
        fileContents = fileContents.replaceAll("\"\n", "\",\n");

        // Every "]" gets the new entry in front of it. A fresh file "[\n]\n" becomes "[\n
        // "B"\n]\n", and `  "A",\n]` becomes `  "A",\n  "B"\n]`.
        fileContents = fileContents.replaceAll(oldLine, newLine);

        // FileWriter truncates the file, so the whole rebuilt text replaces it.
        try (FileWriter writer = new FileWriter(USER_PRODUCT_JSON_FILE_PATH)) {
            writer.append(fileContents);
            writer.flush();
        }
        
    }
	
	/**
	 * Writes a default help file before checking the folder, and that write fails when the folder
	 * is missing. A successful check appends the product to the user file unless it is there.
	 */
	public static boolean checkConfigRepositoryContainDeviceXmlPackage(String sProdModel, String sSwRelease){
		String productName = sProdModel + "_" + sSwRelease;
		
		String folderString = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/ConfigRepository/"+productName;
		File folderPath = new File(folderString);
		
		String fileString = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/ConfigRepository/"+productName + "/config_" + productName +".xml";
		File filePath = new File(fileString);
		
		boolean result = false;
		
		//check and create new File helpUrl.txt
		String helpFilePath = folderString + "/helpUrl.txt";
		File fileHelp = new File(helpFilePath);
		// A directory with the help file's name also triggers the write, which then fails and
		// makes the method return false.
		if( !fileHelp.exists() || fileHelp.isDirectory()) { 
			String textHelp = "helpDevice_2.0";
			try {
				Files.write(Paths.get(helpFilePath), textHelp.getBytes());
			} catch (IOException ex) {
				Logger.getLogger(JSonProductParameter.class.getName()).log(Level.SEVERE, null, ex);
				return result;
			}
		}
		
		// True only when the product folder is a directory and config_<model>_<release>.xml is a
		// regular file inside it.
		if(folderPath.exists() && folderPath.isDirectory() && filePath.exists() && !filePath.isDirectory() ){
			try {
				addNewProductIntoJson(productName);
			} catch (Exception ex) {
				Logger.getLogger(JSonProductParameter.class.getName()).log(Level.SEVERE, null, ex);
				return result;
			}
			result = true;
		}
			
		
		return result;
	}
	
	/**
	 * The model is first translated through FRSScannerTypes.scannerTextToXmlText when it has an
	 * entry there. The result is the stored position, or -1 when there is no map, the model is
	 * unknown or the release is absent.
	 */
	public int getLocation(String sProdModel, String sSwRelease) {
		if(mProductsMap != null) {
			if(FRSScannerTypes.scannerTextToXmlText.containsKey(sProdModel)) {
				sProdModel = FRSScannerTypes.scannerTextToXmlText.get(sProdModel);
			}
			
			//--> Recall & set SwRleease					
			Map mapProdSwRel = (LinkedHashMap)mProductsMap.get(sProdModel);
			if((mapProdSwRel != null) && (mapProdSwRel.containsKey(sSwRelease))){
				return (Integer)mapProdSwRel.get(sSwRelease);
			}
		}
		return -1;
	}
	
	/**
	 * Models come out in the order they were first seen, base file first; the result is null only
	 * if no load has created the map.
	 */
	public List<String> getModelList() {
		if(mProductsMap != null) {
			List listModel = new ArrayList();			
			Iterator it = mProductsMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				listModel.add(entry.getKey());
			}
			return listModel;
		}
		return null;
	}
	
	/**
	 * Uses the exact model key without the name translation that getLocation applies; returns null
	 * for an unknown model.
	 */
	public List<String> getSwReleaseList(String sProdModel){
		if(mProductsMap != null) {
			//--> Recall & set SwRleease					
			Map mapProdSwRel = (LinkedHashMap)mProductsMap.get(sProdModel);
			if(mapProdSwRel != null) {
				List listSwRel = new ArrayList();					
				Iterator it = mapProdSwRel.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					listSwRel.add(entry.getKey());
				}
				return listSwRel;
			}
		}	
		return null;
	}

	
    /**
     * Opens the base file only to confirm it can be read, then builds an instance and looks up one
     * model and release, discarding the result.
     */
    public static void main(String[] args) {      
		   
			try (BufferedReader br = new BufferedReader(new FileReader(PRODUCT_JSON_FILE_PATH))) {				
				JSonProductParameter Pjson = JSonProductParameter.getInstance();
				Pjson.getLocation("BC9x80-BT-BASE-CHARGER", "610054933");
			} catch (IOException e) {
				e.printStackTrace();
			}
        
    }
	
}
