/*
 * Tests the attachment filter bill. The checks cover which panels each filter type shows, how the
 * filter grid is rebound when the bill type or the rule type changes, and how the condition is
 * stored as JSON in filterjson_tag and restored on reopening. setUp stores three bill types:
 * bos_user and fgptas_paramconfig, and nodef_bill, which does not rebind the grid. Helpers work on
 * the grid state directly, so rows().add takes the place of a user entering a condition.
 */
package kd.fi.fgptas.formplugin;

import static kd.fi.fgptas.formplugin.HostFixture.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The attachment filter bill: its panels, the filter grid and the stored condition. */
class AttachFilterBillPluginTest {

    /**
     * One filter row: field number, compare type "67" and value U1. The reopen tests search the
     * stored JSON for U1.
     */
    private final Map<String, Object> row = HostFixture.values("fieldName", "number", "compareType", "67", "value", "U1");

    private FormView view;

    @BeforeEach
    void setUp() {
        HostFixture.reset();
        for (String bill : new String[] {"bos_user", "fgptas_paramconfig", "nodef_bill"}) {
            store("bos_entityobject", "id", bill, "number", bill, "name", bill);
        }
        // Every test starts from a new, unsaved bill.
        view = FormView.openNew("fgptas_attachfilter", Collections.emptyMap());
    }

    private void set(String field, Object value) {
        view.getModel().setValue(field, value);
    }

    private FilterGrid grid() {
        return view.getControl("filtergridap");
    }

    private List<Map<String, Object>> rows() {
        return grid().getFilterGridState().getFilterCondition().getFilterRow();
    }

    private List<Object> columns() {
        List<Object> names = new ArrayList<>();
        grid().getFilterColumns().forEach(c -> names.add(c.get("fieldName")));
        return names;
    }

    /** The user picks the rule type and a bill type, then enters a condition. */
    private void enterRule(String billType) {
        set("filtertype", "2");
        set("srcbilltype", billType);
        // The row is added only after the rule type and the bill type are set, because changing
        // either one clears the grid's rows.
        rows().add(row);
    }

    private void saveAndReopen() {
        view.invokeOperation("save");
        // Reopens by primary key in edit mode, so the assertions see what the stored record
        // restores rather than the in-memory grid.
        view = FormView.open("fgptas_attachfilter", view.getModel().getDataEntity().getPkValue(), OperationStatus.EDIT);
    }

    private Object storedJson() {
        return view.getModel().getValue("filterjson_tag");
    }

    @Test
    void filterTypeTogglesPanels() {
        set("filtertype", "1");
        assertTrue(view.isVisible("flexpanelap4"));
        assertFalse(view.isVisible("flexpanelap6") || view.isVisible("flexpanelap7"));
        set("filtertype", "2");
        assertFalse(view.isVisible("flexpanelap4"));
        assertTrue(view.isVisible("flexpanelap6") && view.isVisible("flexpanelap7"));
    }

    @Test
    void billTypeOrRuleTypeRebindsGrid() {
        set("srcbilltype", "bos_user");
        // The columns follow the bound entity: number, name for bos_user and number, value for
        // fgptas_paramconfig.
        assertEquals(Arrays.asList("number", "name"), columns());
        rows().add(row);
        set("srcbilltype", "fgptas_paramconfig");
        assertEquals("fgptas_paramconfig", grid().getEntityNumber());
        assertEquals(Arrays.asList("number", "value"), columns());
        // Switching the bill type drops the rows entered for the previous one.
        assertTrue(rows().isEmpty());
        rows().add(row);
        set("filtertype", "2");
        // Setting the rule type clears the rows again even though the bill type stays the same.
        assertTrue(rows().isEmpty());
    }

    @Test
    void saveStoresConditionAsJson() {
        enterRule("bos_user");
        view.invokeOperation("save");
        String json = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "fgptas_attachfilter")
                .getString("filterjson_tag");
        // The stored JSON must parse back into a FilterCondition that holds exactly the entered
        // row.
        assertEquals(Collections.singletonList(row), JSON.parseObject(json, FilterCondition.class).getFilterRow());
    }

    @Test
    void openingSavedBillRestoresGrid() {
        enterRule("bos_user");
        saveAndReopen();
        assertEquals("bos_user", grid().getEntityNumber());
        assertEquals(Arrays.asList("number", "name"), columns());
        assertEquals(Collections.singletonList(row), rows());
    }

    @Test
    void noBillTypeOnlyClearsCondition() {
        rows().add(row);
        set("filtertype", "2");
        // With no bill type, setting the rule type still clears the rows.
        assertTrue(rows().isEmpty());
        set("srcbilltype", "bos_user");
        rows().add(row);
        set("srcbilltype", null);
        // Clearing the bill type keeps the grid bound to bos_user but empties its rows.
        assertEquals("bos_user", grid().getEntityNumber());
        assertTrue(rows().isEmpty());
        rows().add(row);
        saveAndReopen();
        // The row added after clearing is still saved, but on reopening with no bill type the grid
        // has no entity and shows no rows.
        assertTrue(((String) storedJson()).contains("U1"));
        assertNull(grid().getEntityNumber());
        assertTrue(rows().isEmpty());
    }

    @Test
    void billTypeWithoutDefinitionIsOnlyLogged() {
        enterRule("bos_user");
        set("srcbilltype", "nodef_bill");
        // A bill type with no definition leaves the binding and the rows as they were.
        assertEquals("bos_user", grid().getEntityNumber());
        assertEquals(Collections.singletonList(row), rows());
        saveAndReopen();
        assertTrue(((String) storedJson()).contains("U1"));
        // After reopening, the grid is unbound and empty while the stored JSON still holds the
        // row.
        assertNull(grid().getEntityNumber());
        assertTrue(rows().isEmpty());
    }

    @Test
    void leavingRuleTypeKeepsGridAndStoresNull() {
        enterRule("bos_user");
        saveAndReopen();
        set("filtertype", "1");
        // Going back to filter type 1 leaves the grid untouched in the form, yet saving then
        // stores null, so the reopened grid is empty.
        assertEquals("bos_user", grid().getEntityNumber());
        assertEquals(Collections.singletonList(row), rows());
        saveAndReopen();
        assertNull(storedJson());
        assertTrue(rows().isEmpty());
    }
}
