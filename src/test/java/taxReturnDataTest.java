/*
 * Checks how taxReturnData turns one service answer into record lines: convert wraps a dmd object
 * and a w2s array, runs loadData and then buildOutputFile into out.txt in dir, and returns the
 * lines read back. dmd builds a single filer whose keys a case overrides, dependent fills one
 * numbered slot, and w2 together with w2Record builds a W-2 and the exact line expected for it.
 * The tax year goes into the shared singletonController once, before any case runs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * loadData on a return built here, then buildOutputFile, read back. Each conversion uses a
 * new taxReturnData, as each run of the program does, so nothing from an earlier load leaks in.
 */
class taxReturnDataTest {

    /**
     * Each case gets a new folder, and every convert call overwrites out.txt in it.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void taxYear() {
        // The singleton outlives this class, so the value stays set for later tests in the same
        // JVM.
        singletonController.getInstance().setTaxYear("2025");
    }

    @Test
    void convertsWholeReturn() throws Exception {
        JsonObject dmd = dmd("tax_firstname", "John", "tax_midname", "Q", "tax_lastname", "Carver",
                "tax_birthday", "03/15/1980", "tax_social_number", "111-22-3333", "tax_occupation", "Electrician",
                "spouse_firstname", "Mary", "spouse_midname", "L", "spouse_lastname", "Carver",
                "spouse_birthday", "11/02/1982", "spouse_social_number", "111-22-4444", "spouse_occupation", "Teacher",
                "tax_cellphone", "5551234567", "tax_cellprovider", "Verizon", "address", "12 Elm St #4",
                "apartment", "#4B", "city", "Springfield", "state", "IL", "zip", "62701", "phone", "5559876543",
                "tax_email", "jc@mail.example", "tax_filing_status", "Married Filing Jointly",
                "image", "uploads/mobileimg/w2front.jpg,uploads/mobileimg/scan");
        // Slots 1 and 3 are filled and slot 2 is left blank, so the output must number them 03 and
        // 04 without a gap.
        dependent(dmd, 1, "Amy", "06/01/2008", "Yes", "0");
        dependent(dmd, 3, "Ben", "09/20/2012", "No", "1");
        JsonArray w2s = new JsonArray();
        w2s.add(w2("111-22-3333", "52000"));
        w2s.add(w2("111-22-4444", "41000"));

        List<String> lines = convert(dmd, w2s);

        // The filer SSN loses its dashes in the header and in PSSN, while the spouse's keeps them.
        // 03/15/1980 becomes 19800315, '#' is dropped from the address and apartment, and Married
        // Filing Jointly gives FLST 2. In the dependent tags, student Yes gives AX S and disabled
        // 1 gives AZ D. Each image loses its uploads/mobileimg/ folder, and scan, which has no
        // extension, gets FEXT jpeg.
        assertEquals(List.of(
                "nnnn****PRO   0000  PG01 111223333 202512  [STAT]e[PSSN]111223333[PDOB]19800315[PNMA]John"
                        + "[PNMB]Q[PNMC]Carver[HOME]5559876543[CPHN]5551234567[CARR]Verizon[CTXT]@VTEXT.COM[TEXT]X"
                        + "[EMAL]jc@mail.example[1322]Electrician[SNMA]Mary[SNMB]L[SNMC]Carver[SDOB]19821102"
                        + "[SSSN]111-22-4444[1327]Teacher[grp1]1[dadd]12 Elm St 4[dapt]4B[dcty]Springfield[dsta]IL"
                        + "[dzip]62701[FLST]2"
                        + "[AA03]Amy[AB03]M[AC03]Carver[AY03]20080601[AD03]000-00-0001[AE03]Child[AM03]12[AX03]S"
                        + "[AA04]Ben[AB04]M[AC04]Carver[AY04]20120920[AD04]000-00-0003[AE04]Child[AM04]12[AZ04]D"
                        + "[EFIN]#",
                w2Record("111223333", "111-22-3333", "52000"),
                w2Record("111223333", "111-22-4444", "41000"),
                "nnnn****RET   1040  PG01 111223333 202512  [0160]X#",
                "nnnn****PDF         PG01 111223333 0000001[PATH]w2front.jpg[DSCR]Imported from Mobile Application[FEXT]jpg#",
                "nnnn****PDF         PG01 111223333 0000001[PATH]scan[DSCR]Imported from Mobile Application[FEXT]jpeg#"),
                lines);
    }

    @Test
    void filingStatusCodes() throws Exception {
        // Matching ignores case and also accepts 'married filing joint'. An unlisted status is
        // written through as given.
        String[][] cases = {{"Single", "1"}, {"married filing joint", "2"}, {"Married Filing Separately", "3"},
                {"HEAD OF HOUSEHOLD", "4"}, {"Qualifying Widow(er)", "5"}, {"Unknown", "Unknown"}};
        for (String[] c : cases) {
            String pro = convert(dmd("tax_filing_status", c[0]), new JsonArray()).get(0);
            assertTrue(pro.contains("[FLST]" + c[1] + "[EFIN]"), c[0] + ": " + pro);
        }
    }

    @Test
    void datesBecomeYearFirstAndBlankOrShortOnesStayBlank() throws Exception {
        // 12-31-1975 shows that the dash form is read month first, giving 19751231. An empty
        // spouse birthday leaves SDOB empty, directly followed by SSSN.
        String pro = convert(dmd("tax_birthday", "12-31-1975", "spouse_birthday", ""), new JsonArray()).get(0);
        assertTrue(pro.contains("[PDOB]19751231["), pro);
        assertTrue(pro.contains("[SDOB][SSSN]"), pro);

        // Dots work as separators too: 04.09.1977 gives 19770409.
        pro = convert(dmd("spouse_birthday", "04.09.1977"), new JsonArray()).get(0);
        assertTrue(pro.contains("[SDOB]19770409["), pro);

        // A two-digit year, as in 4/9/77, is treated like a blank date and leaves SDOB empty.
        pro = convert(dmd("tax_birthday", "", "spouse_birthday", "4/9/77"), new JsonArray()).get(0);
        assertTrue(pro.contains("[PDOB][PNMA]") && pro.contains("[SDOB][SSSN]"), pro);
    }

    @Test
    void dependentsAreNumberedFrom03OverBlankSlots() throws Exception {
        JsonObject dmd = dmd();
        dependent(dmd, 2, "Dee", "01/05/2016", "YES", "yes");
        dependent(dmd, 5, "Eve", "1/5/16", "no", "1");
        String pro = convert(dmd, new JsonArray()).get(0);
        // Dee's student YES sets AX03, while her is_disable yes sets no AZ03. Eve's student no
        // sets no AX04, while her disabled 1 sets AZ04 D.
        assertTrue(pro.contains("[FLST]1[AA03]Dee[AB03]M[AC03]Carver[AY03]20160105[AD03]000-00-0002"
                + "[AE03]Child[AM03]12[AX03]S[AA04]Eve"), pro);
        assertTrue(pro.contains("[AM04]12[AZ04]D[EFIN]#"), pro);
        // No AA05 appears: only the two filled slots produce dependent tags.
        assertFalse(pro.contains("[AZ03]") || pro.contains("[AX04]") || pro.contains("[AA05]"), pro);
    }

    @Test
    void carrierGatewayOnlyWithCarrier() throws Exception {
        // A known carrier name, in any case, gets its gateway in CTXT followed by TEXT X. An
        // unknown carrier keeps CARR but leaves CTXT empty. An empty carrier drops CTXT and TEXT
        // altogether, so EMAL follows CARR directly.
        assertTrue(convert(dmd("tax_cellprovider", "t-mobile"), new JsonArray()).get(0)
                .contains("[CARR]t-mobile[CTXT]@TMOMAIL.NET[TEXT]X[EMAL]"));
        assertTrue(convert(dmd("tax_cellprovider", "Tin Can"), new JsonArray()).get(0)
                .contains("[CARR]Tin Can[CTXT][TEXT]X[EMAL]"));
        assertTrue(convert(dmd("tax_cellprovider", ""), new JsonArray()).get(0).contains("[CARR][EMAL]"));
    }

    @Test
    void imageExtensionsAndRecordsWithoutW2s() throws Exception {
        // For a.b.png the extension is the text after the last dot. .png gets the default jpeg, as
        // the dot-less name scan did in convertsWholeReturn. With no W-2s, RET directly follows
        // PRO.
        List<String> lines = convert(dmd("image", "uploads/mobileimg/a.b.png,uploads/mobileimg/.png"), new JsonArray());
        assertEquals(4, lines.size(), lines.toString());
        assertTrue(lines.get(1).startsWith("nnnn****RET"), lines.get(1));
        assertTrue(lines.get(2).endsWith("[PATH]a.b.png[DSCR]Imported from Mobile Application[FEXT]png#"));
        assertTrue(lines.get(3).endsWith("[PATH].png[DSCR]Imported from Mobile Application[FEXT]jpeg#"));
    }

    private List<String> convert(JsonObject dmd, JsonArray w2s) throws Exception {
        JsonObject json = new JsonObject();
        json.add("dmd", dmd);
        json.add("w2s", w2s);
        taxReturnData data = new taxReturnData();
        data.loadData(json);
        Path out = dir.resolve("out.txt");
        data.buildOutputFile(out.toString());
        return Files.readAllLines(out);
    }

    /** A single filer with every field that loadData reads; the pairs override it. */
    private static JsonObject dmd(String... pairs) {
        String[] base = {"tax_firstname", "Lena", "tax_midname", "", "tax_lastname", "Ortiz",
                "tax_birthday", "07/04/1990", "tax_social_number", "444-55-6666", "tax_license_id", "",
                "tax_occupation", "Nurse", "spouse_firstname", "", "spouse_midname", "", "spouse_lastname", "",
                "spouse_birthday", "", "spouse_social_number", "", "spouse_license_id", "", "spouse_occupation", "",
                "tax_cellphone", "", "tax_cellprovider", "", "address", "88 Oak Ave", "apartment", "",
                "city", "Dayton", "state", "OH", "zip", "45402", "phone", "5552223333", "tax_email", "",
                "tax_filing_status", "Single", "image", "", "dependent1_firstname", "", "dependent2_firstname", "",
                "dependent3_firstname", "", "dependent4_firstname", "", "dependent5_firstname", ""};
        JsonObject dmd = new JsonObject();
        // base is added first, so a later pair with the same key replaces its value through
        // addProperty. An odd number of pairs fails on p[i + 1].
        for (String[] p : new String[][] {base, pairs}) {
            for (int i = 0; i < p.length; i += 2) {
                dmd.addProperty(p[i], p[i + 1]);
            }
        }
        return dmd;
    }

    private static void dependent(JsonObject dmd, int slot, String name, String birthday, String student,
            String disabled) {
        // The SSN ends in the slot number, 000-00-0001 for slot 1, so the expected lines show
        // which slot filled which position.
        String d = "dependent" + slot + "_";
        dmd.addProperty(d + "firstname", name);
        dmd.addProperty(d + "midname", "M");
        dmd.addProperty(d + "lastname", "Carver");
        dmd.addProperty(d + "birthday", birthday);
        dmd.addProperty(d + "social_number", "000-00-000" + slot);
        dmd.addProperty(d + "relationship", "Child");
        dmd.addProperty(d + "is_student", student);
        dmd.addProperty(d + "is_disable", disabled);
    }

    /**
     * All W-2 keys except tax_social_number and wages, which w2 sets itself.
     */
    private static final String[] W2_FIELDS = {"ein", "employer_name", "employer_address", "employer_city",
            "employer_state", "employer_zip", "fed_income", "ss_tips", "allocated_tips", "dep_care", "nonqual_plans",
            "code_12a_letter", "code_12b_letter", "code_12c_letter", "code_12d_letter", "code_12a_amount",
            "code_12b_amount", "code_12c_amount", "code_12d_amount", "retirement", "other", "state_emp_id",
            "state_wages", "state_income_tax", "local_wages", "local_income_tax", "locality_name"};

    /** Every W-2 field holds its own name, so the record shows which field went into which tag. */
    private static JsonObject w2(String ssn, String wages) {
        JsonObject w2 = new JsonObject();
        for (String field : W2_FIELDS) {
            w2.addProperty(field, field);
        }
        w2.addProperty("tax_social_number", ssn);
        w2.addProperty("wages", wages);
        // '#' ends a record, so it is dropped from the employer's address.
        w2.addProperty("employer_address", "#employer_address");
        return w2;
    }

    private static String w2Record(String pssn, String ssn, String wages) {
        // employer_state appears twice, as 0073 and CA03. The W-2 SSN keeps its dashes, while the
        // header carries pssn without them, and the leading '#' of the address is gone.
        return "nnnn****FRM   W-2   PG01 " + pssn + " 0000001[0035]" + ssn + "[0040]ein[0050]employer_name"
                + "[0060]employer_address[0070]employer_city[0073]employer_state[0075]employer_zip[0120]" + wages
                + "[0130]fed_income[0180]ss_tips[0190]allocated_tips[0210]dep_care[0220]nonqual_plans"
                + "[AA03]code_12a_letter[AA04]code_12b_letter[AA05]code_12c_letter[AA06]code_12d_letter"
                + "[AC03]code_12a_amount[AC04]code_12b_amount[AC05]code_12c_amount[AC06]code_12d_amount"
                + "[0700]retirement[BB03]other[CA03]employer_state[CB03]state_emp_id[CC03]state_wages"
                + "[CD03]state_income_tax[CE03]local_wages[CF03]local_income_tax[CG03]locality_name[8300]X#";
    }
}
