/*
 * Holds one tax return as a shared singleton and turns it into a text file of tagged records, each
 * ending in '#'. loadData reads a JSON object with a "dmd" object and a "w2s" array, fills the
 * public fields, rewrites birthdays year-first and removes '#' from addresses, then has
 * processW2Data queue one finished record per W-2 in gW2Data. downloadImages fetches each name in
 * myImages into the application directory, and buildOutputFile writes a header record, the queued
 * W-2 records, a return record and one record per image. Both later steps read fields that only
 * loadData sets, such as myImages and PSSN, so loadData runs first. gW2Data is only ever appended
 * to, so a second load on the same instance adds its W-2 records after those of the first.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class taxReturnData {

    /**
     * Created by the first getInstance call and null until then.
     */
    private static taxReturnData instance = null;

    /**
     * Taken from the controller singleton when this object is built; it supplies the application
     * directory for downloads and the tax year for the header and return records.
     */
    private singletonController gGlobals = singletonController.getInstance();

    //Singleton object protection
    protected taxReturnData() {
        // Exists only to defeat instantiation.
    }

    /**
     * Returns the same object on every call after the first, so every caller reads and writes one
     * shared set of return fields.
     */
    public static taxReturnData getInstance() {
        if(instance == null) {
            instance = new taxReturnData();
        }
        return instance;
    }

    // Created to process mobile tax input.
    private File file;

    /**
     * loadData always sets this to an empty string; it is written as the last tag of the header
     * record.
     */
    public String EFIN;
    /**
     * Taxpayer number with every dash removed. It is also placed in the header of every record
     * built by processW2Data and buildOutputFile.
     */
    public String PSSN;
    /**
     * Eight characters, year first, or an empty string when the cleaned input is shorter than
     * eight characters.
     */
    public String PDOB;
    public String PNMA;
    public String PNMB;
    public String PNMC;
    public String TPIN;
    /**
     * After loadData this is a code from "1" to "5", or the raw status text when none of the five
     * phrases matches.
     */
    public String FLST;
    public String tpOccupation;
    public String SNMA;
    public String SNMB;
    public String SNMC;
    public String SDOB;
    /**
     * Unlike PSSN, kept exactly as received, with any dashes.
     */
    public String SSSN;
    public String SPIN;
    public String spOccupation;
    /**
     * loadData removes every '#' from this value before it is written under the [dadd] tag.
     */
    public String address1;
    public String apartment;
    public String city;
    public String state;
    public String zip;
    public String phone;
    public String altPhone;
    /**
     * Written as received under [CARR]; when it is not empty, buildOutputFile also adds the domain
     * that getCarrierDescription finds for it.
     */
    public String mobileCarrier;
    public String email;
    public String location;

    /**
     * Counted by loadData from the slots that have a non-empty first name. buildOutputFile does
     * not read it and decides per slot from the null check on the first name.
     */
    public Integer numDependents;

    /**
     * Null until some load finds a non-empty first name for slot 1; buildOutputFile writes this
     * slot's block whenever the value is not null.
     */
    public String dep1Firstname;
    public String dep1Middle;
    public String dep1Lastname;
    public String dep1DOB;
    public String dep1SSN;
    public String dep1Relationship;
    /**
     * buildOutputFile lowercases this and compares it with "yes", so "Yes" and "YES" both add the
     * student flag.
     */
    public String dep1Student;
    /**
     * buildOutputFile compares this exactly with "1" to add the disabled flag; "yes" or "true"
     * adds nothing.
     */
    public String dep1Disabled;

    /**
     * Slots 2 to 5 follow the same rules as slot 1, each filled from its own numbered JSON keys.
     */
    public String dep2Firstname;
    public String dep2Middle;
    public String dep2Lastname;
    public String dep2DOB;
    public String dep2SSN;
    public String dep2Relationship;
    public String dep2Student;
    public String dep2Disabled;

    public String dep3Firstname;
    public String dep3Middle;
    public String dep3Lastname;
    public String dep3DOB;
    public String dep3SSN;
    public String dep3Relationship;
    public String dep3Student;
    public String dep3Disabled;

    public String dep4Firstname;
    public String dep4Middle;
    public String dep4Lastname;
    public String dep4DOB;
    public String dep4SSN;
    public String dep4Relationship;
    public String dep4Student;
    public String dep4Disabled;

    public String dep5Firstname;
    public String dep5Middle;
    public String dep5Lastname;
    public String dep5DOB;
    public String dep5SSN;
    public String dep5Relationship;
    public String dep5Student;
    public String dep5Disabled;

    // Load the images into an array of strings.
    public Integer imageCount = 0;
    /**
     * Image file names built from the input list, each with its first 18 characters dropped.
     * loadData replaces the whole array on each load, with its size taken from getImageCount.
     */
    public String[] myImages;
    public String image1;
    public String image2;
    public String image3;
    public String image4;
    public String image5;
    public String image6;
    public String image7;
    public String image8;
    public String image9;

    // The client may request to change their tax filing options
    public String refundType;
    public String accountType;
    public String accountNumber;
    public String routingNumber;

    /**
     * Removes every '/', '.' and '-' and keeps all other characters, so "03/15/1980" and
     * "03-15-1980" both become "03151980". A null argument throws NullPointerException.
     */
    public String cleanDOB(String DOB) {
        return DOB.replace("/","").replace(".","").replace("-","");
    }

    // Attempts to load data from the web half completed tax filing
    public void loadData(JsonObject jsonData) {
        // With Gson, a missing key makes get return null, and calling getAsString on that result
        // throws. This method catches nothing, so one absent key in "dmd" or in any W-2 stops the
        // whole load partway through.
        JsonObject jsonFilingData;
        JsonArray jsonW2Data;
        String sDOB;

        // jsonData is our starting point.
        jsonFilingData = jsonData.getAsJsonObject("dmd");

        // Get W2 related data.
        jsonW2Data = jsonData.getAsJsonArray("w2s");

        // Names are stored exactly as received, with no trimming and no '#' removal.
        PNMA = jsonFilingData.get("tax_firstname").getAsString();
        PNMB = jsonFilingData.get("tax_midname").getAsString();
        PNMC = jsonFilingData.get("tax_lastname").getAsString();
        sDOB = cleanDOB(jsonFilingData.get("tax_birthday").getAsString());
        // Like the spouse's, a cleaned date shorter than 8 characters gives an empty PDOB.
        // "03151980" becomes "1980" + "0315" = "19800315".
        if (sDOB.length()>=8) {
            PDOB = sDOB.substring(4,8)+ sDOB.substring(0,4);
        } else { PDOB = "";}
        // Only dashes are removed, so "123-45-6789" becomes "123456789".
        PSSN = jsonFilingData.get("tax_social_number").getAsString().replace("-","");
        TPIN = jsonFilingData.get("tax_license_id").getAsString();
        tpOccupation = jsonFilingData.get("tax_occupation").getAsString();

        // Load spousal information.
        SNMA = jsonFilingData.get("spouse_firstname").getAsString();
        SNMB = jsonFilingData.get("spouse_midname").getAsString();
        SNMC = jsonFilingData.get("spouse_lastname").getAsString();
        // Clean date of birth value.
        sDOB = cleanDOB(jsonFilingData.get("spouse_birthday").getAsString());
        // A blank or short spouse birthday gives an empty SDOB, so a return with no spouse still
        // loads.
        if (sDOB.length()>=8) {
            SDOB = sDOB.substring(4, 8) + sDOB.substring(0, 4);
        } else { SDOB = "";}
        SSSN = jsonFilingData.get("spouse_social_number").getAsString();
        SPIN = jsonFilingData.get("spouse_license_id").getAsString();
        spOccupation = jsonFilingData.get("spouse_occupation").getAsString();

        // The cell phone is stored as altPhone and written under [CPHN], while phone is written
        // under [HOME].
        altPhone = jsonFilingData.get("tax_cellphone").getAsString();
        mobileCarrier = jsonFilingData.get("tax_cellprovider").getAsString();
        address1 = jsonFilingData.get("address").getAsString();
        // '#' ends each record in the output file, so it is removed from the street address and
        // the apartment.
        address1 = address1.replace("#","");
        apartment = jsonFilingData.get("apartment").getAsString().replace("#","");
        city = jsonFilingData.get("city").getAsString();
        state = jsonFilingData.get("state").getAsString();
        zip = jsonFilingData.get("zip").getAsString();
        phone = jsonFilingData.get("phone").getAsString();
        email = jsonFilingData.get("tax_email").getAsString();

        // Reset to zero on every load. The dependent fields are not reset: each one is overwritten
        // only when its slot has a first name.
        numDependents = 0;

        // dependent 1
        if (jsonFilingData.get("dependent1_firstname").getAsString().length()>0) {
            numDependents = numDependents + 1;
            dep1Firstname = jsonFilingData.get("dependent1_firstname").getAsString();
            dep1Middle = jsonFilingData.get("dependent1_midname").getAsString();
            dep1Lastname = jsonFilingData.get("dependent1_lastname").getAsString();

            sDOB = cleanDOB(jsonFilingData.get("dependent1_birthday").getAsString());
            // reformat the date of birth into yyyymmdd from mmddyyyy
            if (sDOB.length()>=8) {
                // With a blank or short birthday, dep1DOB is not assigned and keeps whatever it
                // already held: null, or the value from an earlier load of this shared instance.
                dep1DOB = sDOB.substring(4, 8) + sDOB.substring(0, 4);
            }
            // Kept as received; dashes are not removed from dependent numbers.
            dep1SSN = jsonFilingData.get("dependent1_social_number").getAsString();
            dep1Relationship = jsonFilingData.get("dependent1_relationship").getAsString();
            dep1Student = jsonFilingData.get("dependent1_is_student").getAsString();
            dep1Disabled = jsonFilingData.get("dependent1_is_disable").getAsString();
        }

        // dependent 2
        if (jsonFilingData.get("dependent2_firstname").getAsString().length()>0) {
            numDependents = numDependents + 1;
            dep2Firstname = jsonFilingData.get("dependent2_firstname").getAsString();
            dep2Middle = jsonFilingData.get("dependent2_midname").getAsString();
            dep2Lastname = jsonFilingData.get("dependent2_lastname").getAsString();

            sDOB = cleanDOB(jsonFilingData.get("dependent2_birthday").getAsString());
            // reformat the date of birth into yyyymmdd from mmddyyyy
            if (sDOB.length()>=8) {
                dep2DOB = sDOB.substring(4, 8) + sDOB.substring(0, 4);
            }
            dep2SSN = jsonFilingData.get("dependent2_social_number").getAsString();
            dep2Relationship = jsonFilingData.get("dependent2_relationship").getAsString();
            dep2Student = jsonFilingData.get("dependent2_is_student").getAsString();
            dep2Disabled = jsonFilingData.get("dependent2_is_disable").getAsString();
        }
        // dependent 3
        if (jsonFilingData.get("dependent3_firstname").getAsString().length()>0) {
            numDependents = numDependents + 1;
            dep3Firstname = jsonFilingData.get("dependent3_firstname").getAsString();
            dep3Middle = jsonFilingData.get("dependent3_midname").getAsString();
            dep3Lastname = jsonFilingData.get("dependent3_lastname").getAsString();

            sDOB = cleanDOB(jsonFilingData.get("dependent3_birthday").getAsString());
            // reformat the date of birth into yyyymmdd from mmddyyyy
            if (sDOB.length()>=8) {
                dep3DOB = sDOB.substring(4, 8) + sDOB.substring(0, 4);
            }
            dep3SSN = jsonFilingData.get("dependent3_social_number").getAsString();
            dep3Relationship = jsonFilingData.get("dependent3_relationship").getAsString();
            dep3Student = jsonFilingData.get("dependent3_is_student").getAsString();
            dep3Disabled = jsonFilingData.get("dependent3_is_disable").getAsString();
        }
        // dependent 4
        if (jsonFilingData.get("dependent4_firstname").getAsString().length()>0) {
            numDependents = numDependents + 1;
            dep4Firstname = jsonFilingData.get("dependent4_firstname").getAsString();
            dep4Middle = jsonFilingData.get("dependent4_midname").getAsString();
            dep4Lastname = jsonFilingData.get("dependent4_lastname").getAsString();

            sDOB = cleanDOB(jsonFilingData.get("dependent4_birthday").getAsString());
            // reformat the date of birth into yyyymmdd from mmddyyyy
            if (sDOB.length()>=8) {
                dep4DOB = sDOB.substring(4, 8) + sDOB.substring(0, 4);
            }
            dep4SSN = jsonFilingData.get("dependent4_social_number").getAsString();
            dep4Relationship = jsonFilingData.get("dependent4_relationship").getAsString();
            dep4Student = jsonFilingData.get("dependent4_is_student").getAsString();
            dep4Disabled = jsonFilingData.get("dependent4_is_disable").getAsString();
        }
        // dependent 5
        if (jsonFilingData.get("dependent5_firstname").getAsString().length()>0) {
            numDependents = numDependents + 1;
            dep5Firstname = jsonFilingData.get("dependent5_firstname").getAsString();
            dep5Middle = jsonFilingData.get("dependent5_midname").getAsString();
            dep5Lastname = jsonFilingData.get("dependent5_lastname").getAsString();

            sDOB = cleanDOB(jsonFilingData.get("dependent5_birthday").getAsString());
            // reformat the date of birth into yyyymmdd from mmddyyyy
            if (sDOB.length()>=8) {
                dep5DOB = sDOB.substring(4, 8) + sDOB.substring(0, 4);
            }
            dep5SSN = jsonFilingData.get("dependent5_social_number").getAsString();
            dep5Relationship = jsonFilingData.get("dependent5_relationship").getAsString();
            dep5Student = jsonFilingData.get("dependent5_is_student").getAsString();
            dep5Disabled = jsonFilingData.get("dependent5_is_disable").getAsString();
        }

        String sFLST = jsonFilingData.get("tax_filing_status").getAsString();
        // Set the filing status code.

        if (sFLST.toLowerCase().contains("single")) {
            sFLST = "1";
        } else {
            if ((sFLST.toLowerCase().contains("married filing joint")) ||
                    (sFLST.toLowerCase().contains("married filing jointly"))) {
                sFLST = "2";
            } else {
                if ((sFLST.toLowerCase().contains("married filing separate")) ||
                        (sFLST.toLowerCase().contains("married filing separately"))) {
                    sFLST = "3";
                } else {
                    if (sFLST.toLowerCase().contains("head of household")) {
                        sFLST = "4";
                    } else {
                        if (sFLST.toLowerCase().contains("qualifying widow(er)")) {
                            sFLST = "5";
                        }
                    }
                }
            }
        }

        FLST = sFLST;

        // No values are provided for these; they default to empty.
        EFIN = "";
        refundType = "";
        accountType = "";
        accountNumber = "";
        routingNumber = "";

        // Process the image string and load the image names into an array of strings.
        String sImages = jsonFilingData.get("image").getAsString();
        // getImageCount splits the string with the same comma rule as the loop below, so the array
        // has one slot for each piece. An empty image string gives a zero-length array, and the
        // loop then does not run.
        String[] theImages = new String[getImageCount(sImages)];
        Integer imageIndex;
        String sImage;
        imageIndex = 0;
        // Splits the list one piece at a time: "p1,p2" gives "p1" and then "p2", and "p1," gives
        // only "p1". A comma at position 0 fails the pos > 0 test, so the whole remaining string
        // becomes one piece.
        while (sImages.length() > 0) {
            Integer pos = sImages.indexOf(",");
            if (pos > 0) {
                sImage = sImages.substring(0, pos);
                sImages = sImages.substring(pos + 1);
            } else {
                sImage = sImages;
                sImages = "";
            }

            // Just pull off the image file name.
            sImage = sImage.substring(18);
            theImages[imageIndex] = sImage;
            imageIndex = imageIndex + 1;
            // After a non-empty list imageCount equals myImages.length. An empty list leaves it at
            // whatever value it held before.
            this.imageCount = imageIndex;
        }
        // Set the images file names.
        myImages = theImages;

        // Runs last because the W-2 record headers read this.PSSN, which is set above.
        processW2Data(jsonW2Data);
    }

    /**
     * Holds one '#'-ended record per W-2. processW2Data appends to it, buildOutputFile writes it
     * between the header and the return record, and nothing in this class clears it.
     */
    ArrayList<String> gW2Data = new ArrayList<String>();

    /**
     * For each element of the array, builds one record: a fixed header carrying PSSN, then a run
     * of bracketed tags, each followed by the value read from one key. Only employer_address has
     * '#' removed; every other value is inserted as received. employer_state appears twice, under
     * [0073] and [CA03]. The record ends with the fixed "[8300]X" and then '#'.
     */
    private void processW2Data(JsonArray w2Data) {
        int i;
        String sW2dataString;
        String sSequenceNumber;
        JsonObject jsonW2Data;

        for (i=0; i<w2Data.size(); i=i+1) {
            jsonW2Data = w2Data.get(i).getAsJsonObject();
            // This header text is the same for every W-2 of a return; only the PSSN part changes
            // from one return to another.
            sSequenceNumber = "nnnn****FRM   W-2   PG01 "+this.PSSN+" 0000001";
            // Start constructing the w2 string.
            sW2dataString = sSequenceNumber+"[0035]"+jsonW2Data.get("tax_social_number").getAsString()+
                    "[0040]"+jsonW2Data.get("ein").getAsString()+"[0050]"+jsonW2Data.get("employer_name").getAsString()+
                    "[0060]"+jsonW2Data.get("employer_address").getAsString().replace("#","")+"[0070]"+jsonW2Data.get("employer_city").getAsString()+
                    "[0073]"+jsonW2Data.get("employer_state").getAsString()+"[0075]"+jsonW2Data.get("employer_zip").getAsString()+
                    "[0120]"+jsonW2Data.get("wages").getAsString()+"[0130]"+jsonW2Data.get("fed_income").getAsString()+
                    "[0180]"+jsonW2Data.get("ss_tips").getAsString()+"[0190]"+jsonW2Data.get("allocated_tips").getAsString()+
                    "[0210]"+jsonW2Data.get("dep_care").getAsString()+"[0220]"+jsonW2Data.get("nonqual_plans").getAsString()+
                    "[AA03]"+jsonW2Data.get("code_12a_letter").getAsString()+"[AA04]"+jsonW2Data.get("code_12b_letter").getAsString()+
                    "[AA05]"+jsonW2Data.get("code_12c_letter").getAsString()+"[AA06]"+jsonW2Data.get("code_12d_letter").getAsString()+
                    "[AC03]"+jsonW2Data.get("code_12a_amount").getAsString()+"[AC04]"+jsonW2Data.get("code_12b_amount").getAsString()+
                    "[AC05]"+jsonW2Data.get("code_12c_amount").getAsString()+"[AC06]"+jsonW2Data.get("code_12d_amount").getAsString()+
                    "[0700]"+ jsonW2Data.get("retirement").getAsString()+"[BB03]"+jsonW2Data.get("other").getAsString()+
                    "[CA03]"+jsonW2Data.get("employer_state").getAsString()+"[CB03]"+jsonW2Data.get("state_emp_id").getAsString()+
                    "[CC03]"+jsonW2Data.get("state_wages").getAsString()+"[CD03]"+jsonW2Data.get("state_income_tax").getAsString()+
                    "[CE03]"+jsonW2Data.get("local_wages").getAsString()+"[CF03]"+jsonW2Data.get("local_income_tax").getAsString()+
                    "[CG03]"+jsonW2Data.get("locality_name").getAsString()+"[8300]"+"X"+"#";
            // Add line to the array of strings that will be appended to the return file.
            gW2Data.add(sW2dataString);
        }

    }

    // Download the images into the application directory.
    public void downloadImages() {
        Boolean bStatus;
        bStatus = false;
        // First check to see if there are any images.
        if (myImages.length >=1 ) {
            downloadFile gFile = new downloadFile();
            // Makes one getFile call per name, in array order, each saving into the directory that
            // gGlobals reports.
            for (Integer imageCount = 0; imageCount <= (myImages.length -1); imageCount++) {
                bStatus = gFile.getFile(myImages[imageCount],gGlobals.getAppDirectory());
            }
        }
    }

    /**
     * Opens a FileWriter without append, so any existing file at iLocation is replaced. Any
     * exception raised while the records are built or written is caught at the end and sent to
     * logError.
     */
    public void buildOutputFile(String iLocation) {
        FileWriter fw;
        BufferedWriter bw;
        String sSequenceNumber;
        String sLineToWrite;

        try {
            // Create the output file.
            file = new File(iLocation);

            fw = new FileWriter(file.getAbsoluteFile());
            bw = new BufferedWriter(fw);

            // Build the sequence number.
            sSequenceNumber = "nnnn****PRO   0000  PG01 "+PSSN+" "+gGlobals.getTaxYear()+"12  [STAT]e";

            // Start writing the tax filing.
            sLineToWrite = sSequenceNumber+"[PSSN]"+this.PSSN+"[PDOB]"+this.PDOB+
                    "[PNMA]"+this.PNMA +"[PNMB]"+this.PNMB+ "[PNMC]"+this.PNMC+"[HOME]"+this.phone +
                    "[CPHN]"+this.altPhone+"[CARR]"+this.mobileCarrier;
            // Only send data if we have a mobile carrier.
            if (mobileCarrier.isEmpty() == false) {
                // getCarrierDescription returns "" for a name that is not in its table. In that
                // case [CTXT] has an empty value, but [TEXT]X is still added.
                sLineToWrite = sLineToWrite + "[CTXT]"+getCarrierDescription(mobileCarrier).toUpperCase()+"[TEXT]X";
        }
            // String concatenation writes any null field as the text "null". After a complete load
            // every field in this part of the line holds a string.
            sLineToWrite = sLineToWrite + "[EMAL]"+ this.email+"[1322]"+this.tpOccupation+"[SNMA]"+this.SNMA+"[SNMB]"+this.SNMB+
                              "[SNMC]"+this.SNMC+"[SDOB]"+this.SDOB+"[SSSN]"+this.SSSN+"[1327]"+this.spOccupation +
                              "[grp1]1[dadd]"+this.address1+"[dapt]"+this.apartment +"[dcty]"+this.city +"[dsta]"+this.state +"[dzip]"+this.zip +
                              "[FLST]"+this.FLST;

            Integer counterD;

            // Get the dependents data; dependent fields are numbered from 03.
            counterD = 3;
            // A slot is written whenever its first name is not null. loadData assigns the name
            // only when it is non-empty, so a name left over from an earlier load of this instance
            // also counts.
            if (dep1Firstname != null) {
                // Only add if we have data in the dep1Firstname field.
                sLineToWrite = sLineToWrite+"[AA0"+counterD.toString()+"]"+this.dep1Firstname +
                        "[AB0"+counterD.toString()+"]"+this.dep1Middle +
                        "[AC0"+counterD.toString()+"]"+this.dep1Lastname +
                        "[AY0"+counterD.toString()+"]"+this.dep1DOB +
                        "[AD0"+counterD.toString()+"]"+this.dep1SSN +
                        "[AE0"+counterD.toString()+"]"+this.dep1Relationship +
                        "[AM0"+counterD.toString()+"]12";
                // Adds the D flag only on an exact "1". loadData assigns this field in the same
                // branch as the first name, so it is not null when the block runs.
                if (dep1Disabled.equals("1")) {
                    sLineToWrite=sLineToWrite+"[AZ0"+counterD.toString()+"]D";
                }
                // The value is lowercased before it is compared, so any casing of "yes" adds the S
                // flag.
                if (dep1Student.toLowerCase().equals("yes")) {
                    sLineToWrite=sLineToWrite+"[AX0"+counterD.toString()+"]S";
                }
                // Bump the dependent count.
                counterD = counterD + 1;
            }
            if (dep2Firstname != null) {
                // Only add if we have data in the dep2Firstname field.
                sLineToWrite = sLineToWrite+"[AA0"+counterD.toString()+"]"+this.dep2Firstname +
                        "[AB0"+counterD.toString()+"]"+this.dep2Middle +
                        "[AC0"+counterD.toString()+"]"+this.dep2Lastname +
                        "[AY0"+counterD.toString()+"]"+this.dep2DOB +
                        "[AD0"+counterD.toString()+"]"+this.dep2SSN +
                        "[AE0"+counterD.toString()+"]"+this.dep2Relationship +
                        "[AM0"+counterD.toString()+"]12";
                if (dep2Disabled.equals("1")) {
                    sLineToWrite=sLineToWrite+"[AZ0"+counterD.toString()+"]D";
                }
                if (dep2Student.toLowerCase().equals("yes")) {
                    sLineToWrite=sLineToWrite+"[AX0"+counterD.toString()+"]S";
                }
                // Bump the dependent count.
                counterD = counterD + 1;
            }
            if (dep3Firstname != null) {
                // Only add if we have data in the dep3Firstname field.
                sLineToWrite = sLineToWrite+"[AA0"+counterD.toString()+"]"+this.dep3Firstname +
                        "[AB0"+counterD.toString()+"]"+this.dep3Middle +
                        "[AC0"+counterD.toString()+"]"+this.dep3Lastname +
                        "[AY0"+counterD.toString()+"]"+this.dep3DOB +
                        "[AD0"+counterD.toString()+"]"+this.dep3SSN +
                        "[AE0"+counterD.toString()+"]"+this.dep3Relationship +
                        "[AM0"+counterD.toString()+"]12";
                if (dep3Disabled.equals("1")) {
                    sLineToWrite=sLineToWrite+"[AZ0"+counterD.toString()+"]D";
                }
                if (dep3Student.toLowerCase().equals("yes")) {
                    sLineToWrite=sLineToWrite+"[AX0"+counterD.toString()+"]S";
                }
                // Bump the dependent count.
                counterD = counterD + 1;
            }
            if (dep4Firstname != null) {
                // Only add if we have data in the dep4Firstname field.
                sLineToWrite = sLineToWrite+"[AA0"+counterD.toString()+"]"+this.dep4Firstname +
                        "[AB0"+counterD.toString()+"]"+this.dep4Middle +
                        "[AC0"+counterD.toString()+"]"+this.dep4Lastname +
                        "[AY0"+counterD.toString()+"]"+this.dep4DOB +
                        "[AD0"+counterD.toString()+"]"+this.dep4SSN +
                        "[AE0"+counterD.toString()+"]"+this.dep4Relationship +
                        "[AM0"+counterD.toString()+"]12";
                if (dep4Disabled.equals("1")) {
                    sLineToWrite=sLineToWrite+"[AZ0"+counterD.toString()+"]D";
                }
                if (dep4Student.toLowerCase().equals("yes")) {
                    sLineToWrite=sLineToWrite+"[AX0"+counterD.toString()+"]S";
                }
                // Bump the dependent count.
                counterD = counterD + 1;
            }
            if (dep5Firstname != null) {
                // Only add if we have data in the dep5Firstname field.
                sLineToWrite = sLineToWrite+"[AA0"+counterD.toString()+"]"+this.dep5Firstname +
                        "[AB0"+counterD.toString()+"]"+this.dep5Middle +
                        "[AC0"+counterD.toString()+"]"+this.dep5Lastname +
                        "[AY0"+counterD.toString()+"]"+this.dep5DOB +
                        "[AD0"+counterD.toString()+"]"+this.dep5SSN +
                        "[AE0"+counterD.toString()+"]"+this.dep5Relationship +
                        "[AM0"+counterD.toString()+"]12";
                if (dep5Disabled.equals("1")) {
                    sLineToWrite=sLineToWrite+"[AZ0"+counterD.toString()+"]D";
                }
                if (dep5Student.toLowerCase().equals("yes")) {
                    sLineToWrite=sLineToWrite+"[AX0"+counterD.toString()+"]S";
                }
                // Bump the dependent count.
                counterD = counterD + 1;
            }

            // EFIN is the last tag of the header record; '#' closes the record before the newline.
            sLineToWrite = sLineToWrite + "[EFIN]"+this.EFIN + "#";
            bw.write(sLineToWrite);
            bw.newLine();

            // Process the w2 data.
            for (String s : gW2Data) {
                bw.write(s+ System.getProperty("line.separator"));
            }

            // Write the 1040 return line.
            sLineToWrite = "nnnn****RET   1040  PG01 "+this.PSSN+
                           " "+ gGlobals.getTaxYear() +"12  [0160]X#";
            bw.write(sLineToWrite);
            bw.newLine();

            // write out the PDF images.
            sLineToWrite = "";
            // Writes one record per image name, in array order. If myImages is still null because
            // loadData never ran, the loop throws, and the catch below logs the error.
            for (Integer i=0; i < myImages.length; i++) {
                sLineToWrite = "nnnn****PDF         PG01 "+this.PSSN+" 0000001[PATH]"+myImages[i];
                String sTheImage = myImages[i];
                // The extension is everything after the last '.', so "a.b.png" gives "png". A
                // name with no dot, or with a dot only at position 0, falls back to "jpeg".
                Integer pos = sTheImage.lastIndexOf(".");
                String sTypeExtension = "";
                if (pos > 0) {
                    sTypeExtension = sTheImage.substring(pos + 1);
                } else {
                    sTypeExtension = "jpeg";
                }

                bw.write(sLineToWrite + "[DSCR]Imported from Mobile Application[FEXT]" + sTypeExtension + "#");
                bw.newLine();
            }

            // Closing also flushes the buffer. Until this call, part of the text may still be held
            // in memory and not yet in the file.
            bw.close();

        } catch (Exception e) {
            // Only the exception text is recorded. The method returns normally, so the caller is
            // not told that the file may be incomplete.
            logError(e.toString());
        }
    }

    /**
     * Appends the message to utilityError.txt, because the second FileWriter argument is true. The
     * path is relative, so the file lives in the process working directory. No newline or
     * separator is added, so successive messages follow one another directly.
     */
    public static void logError(String sError) {
        File utilityErrorFile;
        FileWriter fw;
        BufferedWriter bw;
        String sErrorLog;

        utilityErrorFile = null;
        fw = null;
        bw = null;

        try {
            // Create the output file.
            sErrorLog = "utilityError.txt";

            utilityErrorFile = new File(sErrorLog);

            fw = new FileWriter(utilityErrorFile.getAbsoluteFile(), true);
            bw = new BufferedWriter(fw);
            bw.write(sError);
            bw.close();
        } catch (Exception e) {
            // The error log itself cannot be written; report on the console instead.
            System.err.println(e.toString());
        }
    }

    // Convert the mobile carrier name into its SMS gateway domain.
    private String getCarrierDescription(String carrier)
    {
        // Uppercases the name and then compares it exactly with each entry, so a difference in
        // case still matches but an extra or missing space does not. An unknown name returns "".
        // Two different entries give the same domain, and each domain begins with '@'.
        String initialValue = "";
        if (carrier.toUpperCase().equals("ACS ALASKA")) {
            initialValue = "@msg.acsalaska.com";
        } else if (carrier.toUpperCase().equals("ACS WIRELESS")) {
            initialValue = "@paging.acswireless.com";
        } else if (carrier.toUpperCase().equals("AIO WIRELESS")) {
            initialValue = "@aiowireless.net";
        } else if (carrier.toUpperCase().equals("ALLTEL")) {
            initialValue = "@message.alltel.com";
        } else if (carrier.toUpperCase().equals("AT&T")) {
            initialValue = "@txt.att.net";
        } else if (carrier.toUpperCase().equals("BELLSOUTH")) {
            initialValue = "@bellsouth.cl";
        } else if (carrier.toUpperCase().equals("BELLSOUTH MOBILITY")) {
            initialValue = "@blsdcs.net";
        } else if (carrier.toUpperCase().equals("BOOST MOBILE")) {
            initialValue = "@sms.myboostmobile.com";
        } else if (carrier.toUpperCase().equals("CBEYOND")) {
            initialValue = "@cbeyond.sprintpcs.com";
        } else if (carrier.toUpperCase().equals("CELLULAR ONE")) {
            initialValue = "@cellularoneaz.net";
        } else if (carrier.toUpperCase().equals("CELLULAR ONE TEXAS")) {
            initialValue = "@celloneetsms.com";
        } else if (carrier.toUpperCase().equals("CELLULAR SOUTH")) {
            initialValue = "@csouth1.com";
        } else if (carrier.toUpperCase().equals("CINCINNATI BELL")) {
            initialValue = "@gocbw.com";
        } else if (carrier.toUpperCase().equals("CLEARTALK")) {
            initialValue = "@sms.cleartalk.us";
        } else if (carrier.toUpperCase().equals("CRICKET")) {
            initialValue = "@sms.cricketwireless.net";
        } else if (carrier.toUpperCase().equals("CSPIRE")) {
            initialValue = "@cspire1.com";
        } else if (carrier.toUpperCase().equals("EDGE")) {
            initialValue = "@sms.edgewireless.com";
        } else if (carrier.toUpperCase().equals("GCI")) {
            initialValue = "@mobile.gci.net";
        } else if (carrier.toUpperCase().equals("GOOGLE VOICE")) {
            initialValue = "@txt.voice.google.com";
        } else if (carrier.toUpperCase().equals("INLAND")) {
            initialValue = "@inlandlink.com";
        } else if (carrier.toUpperCase().equals("METRO PCS")) {
            initialValue = "@mymetropcs.com";
        } else if (carrier.toUpperCase().equals("METRO PCS 2")) {
            initialValue = "@metropcs.sms.us";
        } else if (carrier.toUpperCase().equals("MOBILEONE")) {
            initialValue = "@m1.com.sg";
        } else if (carrier.toUpperCase().equals("MOBI PCS")) {
            initialValue = "@mobipcs.net";
        } else if (carrier.toUpperCase().equals("NEXTEL")) {
            initialValue = "@messaging.nextel.com";
        } else if (carrier.toUpperCase().equals("POCKET")) {
            initialValue = "@sms.pocket.com";
        } else if (carrier.toUpperCase().equals("QWEST MOBILE")) {
            initialValue = "@qwestmp.com";
        } else if (carrier.toUpperCase().equals("SIMPLE MOBILE")) {
            initialValue = "@smtext.com";
        } else if (carrier.toUpperCase().equals("SPRINT PCS")) {
            initialValue = "@messaging.sprintpcs.com";
        } else if (carrier.toUpperCase().equals("SUREWEST COMM")) {
            initialValue = "@mobile.surewest.com";
        } else if (carrier.toUpperCase().equals("T-MOBILE")) {
            initialValue = "@tmomail.net";
        } else if (carrier.toUpperCase().equals("THUMB")) {
            initialValue = "@sms.thumbcellular.com";
        } else if (carrier.toUpperCase().equals("US CELLULAR")) {
            initialValue = "@email.uscc.net";
        } else if (carrier.toUpperCase().equals("VERIZON")) {
            initialValue = "@vtext.com";
        } else if (carrier.toUpperCase().equals("STRAIGHTTALK")) {
            initialValue = "@vtext.com";
        } else if (carrier.toUpperCase().equals("VIRGIN MOBILE")) {
            initialValue = "@vmobl.com";
        }

        return initialValue;
    }

    /**
     * Counts pieces with the same comma rule as the loop in loadData: "a,b,c" gives 3, "a," gives
     * 1 and "" gives 0. ",a" gives 1 because a comma at position 0 ends the walk, and "a,,b" gives
     * 2 for the same reason.
     */
    private int getImageCount(String theImageList) {
        Integer pos;
        Integer imageCount;

        String sTempImages = theImageList;

        imageCount = 0;
        pos = 0;

        while (sTempImages.length() > 0) {
            pos = sTempImages.indexOf(",");
            if (pos > 0) {
                sTempImages = sTempImages.substring(pos + 1);
            } else {
                sTempImages = "";
            }
            imageCount = imageCount + 1;
        }

        return imageCount;
    }
}
