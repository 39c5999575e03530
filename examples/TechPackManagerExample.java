import com.valvalia.pm.vmm.service.techpack.impl.TechPackManagerImpl;

/**
 * Example of the library calls of TechPackManagerImpl. Run it from the project root, on a copy of
 * examples/ (see the README):
 *
 *   java -cp "target/classes:target/lib/*" examples/TechPackManagerExample.java URL TPROOT ACTION NAME [VERSION [FOLDER]]
 *
 * ACTION is install, upgrade, installed, patch, uninstall or delete.
 */
public class TechPackManagerExample {
    public static void main(String[] args) throws Exception {
        TechPackManagerImpl manager = new TechPackManagerImpl();
        manager.setDatabaseConnectionUrl(args[0]);
        manager.setTechPacksLocation(args[1]);
        // args[4] is VERSION and args[5] is FOLDER; an action that needs them fails with an index
        // error when they are missing.
        String action = args[2];
        String name = args[3];
        if (action.equals("install")) {
            manager.installTechPack(name, args[4], true, "DWM");
        } else if (action.equals("upgrade")) {
            // The same install call as above, with one more flag set.
            manager.installTechPack(name, args[4], true, "DWM", true);
        } else if (action.equals("installed")) {
            System.out.println(name + " installed: " + manager.isTechPackInstalled(name));
        } else if (action.equals("patch")) {
            manager.patchTechPack(name, args[4], args[5]);
        } else if (action.equals("uninstall")) {
            manager.uninstallTechPack(name);
        } else if (action.equals("delete")) {
            manager.deleteTechPack(name);
        } else {
            // An unknown action ends here, so done is never printed for it.
            throw new IllegalArgumentException("Unknown action " + action);
        }
        System.out.println(action + " " + name + " done");
    }
}
