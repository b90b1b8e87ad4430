/*
 * Drives the phone's client directory, client sheet and client form under Robolectric at a 360×640
 * dp portrait size, starting from the demo data. The tests find directory rows with clientRow,
 * open the follow-on activity with openNext and answer popups through dialog. They then check the
 * result on the current sale held by CurrentDocumentHolder or in the stored clients read back by
 * key. The last test also sets a loyalty conversion table through MappingManager before it pays
 * with points. It then checks that switching the sale's client undoes those payments.
 */
package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.FicheClientActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PCreateClient;

/** Jobs G1-G3 and B4 on a phone, in demo mode: the directory page, a client's sheet, clients created and edited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneClientTest {

    @Test
    public void aClientFoundInTheDirectoryIsSetOnTheSaleAndHisSheetShowsEachTab() {
        MainPhoneFragmentActivity main = startDemo();
        View row = clientRow(main, "Petit");
        // The row's select button sets this client on the current sale.
        row.findViewById(R.id.p_line_selected_for_current_vente).performClick();
        idle();
        LMBClient client = (LMBClient) CurrentDocumentHolder.getInstance().getCurrentDocument().getClient();
        // The client now on the current document must carry a non-zero key.
        assertNotEquals(0, client.getKeyValue());
        // Choosing a client for the sale sends the main pager back to the sale page.
        assertEquals(MainPhoneFragmentActivity.INDEX_VENTE, main.getVentePager().getCurrentItem());

        // The row is looked up again after the page change, and its show button opens the client's
        // sheet.
        row = clientRow(main, "Petit");
        row.findViewById(R.id.p_line_show).performClick();
        FicheClientActivity sheet = openNext(main, FicheClientActivity.class);
        ViewPager tabs = sheet.findViewById(R.id.p_client_pager);
        int[] menu = {R.id.p_client_menu_fidelity, R.id.p_client_menu_crm, R.id.p_client_menu_avoir,
                R.id.p_client_menu_histo, R.id.p_client_menu_note, R.id.p_client_menu_coord};
        for (int i = 0; i < menu.length; i++) {
            sheet.findViewById(menu[i]).performClick();
            idle();
            // Each menu button leaves the pager on the page after its own position in this array,
            // wrapping at the end. Fidelity (i = 0) lands on page 1, and coordinates (i = 5) land
            // on (5 + 1) % 6 = 0, so every click is checked against a different page.
            assertEquals((i + 1) % menu.length, tabs.getCurrentItem());
        }
    }

    @Test
    public void privateAndProfessionalClientsAreEdited() {
        MainPhoneFragmentActivity main = startDemo();

        // The edit button on Martin's row opens the form for a private client; client(1) reads his
        // record back at the end.
        clientRow(main, "Martin").findViewById(R.id.p_line_edit).performClick();
        PCreateClient particular = openNext(main, PCreateClient.class);
        ((EditText) particular.findViewById(R.id.client_prenom)).setText("Sophia");
        particular.findViewById(R.id.p_footer_main_text).performClick();
        // A valid private client closes the form as soon as it is saved.
        assertTrue(particular.isFinishing());

        clientRow(main, "Bouchon").findViewById(R.id.p_line_edit).performClick();
        PCreateClient pro = openNext(main, PCreateClient.class);
        EditText organisation = pro.findViewById(R.id.client_nomOrga);
        // An empty organisation name makes the save fail: a dialog shows its message layout, and
        // the form stays open for a second attempt.
        organisation.setText("");
        pro.findViewById(R.id.p_footer_main_text).performClick();
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.p_message_layout).getVisibility());
        organisation.setText("Bouchon des Halles");
        pro.findViewById(R.id.p_footer_main_text).performClick();
        assertTrue(pro.isFinishing());

        // Client 4 is read until its organisation name holds the new value. Only then is client 1
        // checked for its renamed first name.
        waitFor(() -> "Bouchon des Halles".equals(client(4).getDataAsString("nom_organisation")));
        assertEquals("Sophia", client(1).getDataAsString("prenom"));
    }

    @Test
    public void aNewClientIsSetInFrance() {
        MainPhoneFragmentActivity main = startDemo();
        // The header button switches the main activity to the client directory.
        main.findViewById(R.id.p_header_clients).performClick();
        idle();
        // The cross opens a dialog that asks for the kind of client, here a private one.
        main.findViewById(R.id.p_cross).performClick();
        dialog().findViewById(R.id.choose_client_particular).performClick();
        PCreateClient create = openNext(main, PCreateClient.class);
        // the 77th country of the shipped list
        assertEquals("France", ((Spinner) create.findViewById(R.id.client_pays)).getSelectedItem().toString());
    }

    @Test
    public void privateAndProfessionalClientsAreCreated() {
        MainPhoneFragmentActivity main = startDemo();
        // Number of stored clients before the two creations; the last wait expects two more.
        final int before = UIFront.getListOf(new LMBSimpleSelect(LMBClient.class)).size();
        main.findViewById(R.id.p_header_clients).performClick();
        idle();

        // The add button opens the same kind-of-client dialog, first for a private client and then
        // for a professional one.
        main.findViewById(R.id.p_client_add).performClick();
        dialog().findViewById(R.id.choose_client_particular).performClick();
        PCreateClient particular = openNext(main, PCreateClient.class);
        ((EditText) particular.findViewById(R.id.client_nom)).setText("Durand");
        ((EditText) particular.findViewById(R.id.client_prenom)).setText("Anne");
        particular.findViewById(R.id.p_footer_main_text).performClick();
        assertTrue(particular.isFinishing());

        main.findViewById(R.id.p_client_add).performClick();
        dialog().findViewById(R.id.choose_client_professional).performClick();
        PCreateClient pro = openNext(main, PCreateClient.class);
        ((EditText) pro.findViewById(R.id.client_nomOrga)).setText("Boulangerie Martin");
        pro.findViewById(R.id.p_footer_main_text).performClick();
        // A professional client needs only its organisation name to be saved and close the form.
        assertTrue(pro.isFinishing());

        waitFor(() -> UIFront.getListOf(new LMBSimpleSelect(LMBClient.class)).size() == before + 2);
    }

    /** B4: choosing another client for the sale drops the loyalty payments of the first one, whose points come back. */
    @Test
    public void anotherClientForTheSaleDropsTheLoyaltyPaymentsOfTheFirst() throws Exception {
        MainPhoneFragmentActivity main = startDemo();
        // the back office's conversion table: 10 points make 2 euros off
        new MappingManager().setVariableValue(RoverCashConfig.Variables.FIDELITY_CUSTOM_CONVERSION_ARRAY, new JSONArrayParcelable("[{\"nb_points\":\"10\",\"montant_remise\":\"2\"}]"));
        // Martin's sale, ready for payment, from which the loyalty payments below are taken.
        LMDocument sale = martinsSaleToPay(main);
        // Two loyalty payments, each taking the table's only tier: 10 points for 2 euros.
        for (int payment = 0; payment < 2; payment++) {
            main.findViewById(R.id.p_pay_fidelity_block).performClick();
            ListView tiers = dialog().findViewById(R.id.p_popup_list_fidelite);
            // Position 0 is clicked with no row view, which is enough for the list's item click
            // listener.
            tiers.performItemClick(null, 0, 0);
            idle();
        }
        assertEquals(2, sale.getPayments().getPaymentsList().size());
        // Martin's 120 points less 2 × 10 leave 100.
        assertEquals(100, client(1).getSoldeFidelite());

        // Choosing Bernard's row for the sale replaces Martin as its client.
        clientRow(main, "Bernard").findViewById(R.id.p_line_selected_for_current_vente).performClick();
        idle();
        // Key 2 is Bernard's record, now set on the sale.
        assertEquals(2L, sale.getClient().getKeyValue());
        assertTrue(sale.getPayments().getPaymentsList().isEmpty());
        // Both payments are gone and their 2 × 10 points are credited back to Martin: 100 + 20 =
        // 120.
        assertEquals(120, client(1).getSoldeFidelite());
    }

    /**
     * Reads a stored client by its key through UIFront.
     */
    private static LMBClient client(long id) {
        return (LMBClient) UIFront.getById(new LMBSimpleSelectById(LMBClient.class, id));
    }
}
