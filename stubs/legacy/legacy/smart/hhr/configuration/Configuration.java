/*
 * Stand-in for the maker's product configuration model (what DeviceManager.getConf() gives and
 * DeviceMuseo.conf/currentconf hold): the items of one model and release, read from
 * <AppData>/datalogic-aladdin/assets/data/ConfigRepository/<model>_<release>/config_<model>_<release>.xml:
 *   <configuration model="" release="" protocol="FRS|HHS">
 *     <imager name="" value=""/>
 *     <parameter code="" name="" context="" type="0|1|10" default="" protection="" centralized="true"
 *                sendToDevice="false"> <option value="" view=""/> </parameter>
 *   </configuration>
 */
package legacy.smart.hhr.configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.belnozo.model.data.configuration.Imager;

import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Configuration {
    /** Path of the XML this was read from ("" when none). */
    public String xml = "";
    public String model = "";
    public String release = "";
    /** The imagers (sensors) of the product; never null. */
    public List<Imager> imagerList = new ArrayList<>();
    private final Map<String, Parameter> parameters = new LinkedHashMap<>();

    public Configuration() {
    }

    public Configuration(File file) throws Exception {
        xml = file.getPath();
        Document d = new SAXReader().read(file);
        Element root = d.getRootElement();
        model = root.attributeValue("model", "");
        release = root.attributeValue("release", "");
        boolean museo = "HHS".equals(root.attributeValue("protocol"));
        for (Element e : root.elements("imager")) {
            imagerList.add(new Imager(e.attributeValue("name"), e.attributeValue("value")));
        }
        for (Element e : root.elements("parameter")) {
            Parameter p;
            if (!e.elements("option").isEmpty()) {
                ParameterIntEnum pe = new ParameterIntEnum();
                for (Element o : e.elements("option")) {
                    pe.listForView.put(o.attributeValue("value"), new ViewValue(o.attributeValue("value"), o.attributeValue("view")));
                }
                p = pe;
            } else {
                p = new SimpleParameter();
            }
            p.museo = museo;
            p.code = e.attributeValue("code");
            p.name = e.attributeValue("name", p.code);
            p.context = e.attributeValue("context", p.name);
            p.protection = e.attributeValue("protection", "");
            p.defaultValue = e.attributeValue("default");
            p.actualValue = p.defaultValue;
            p.paramType = Integer.parseInt(e.attributeValue("type", String.valueOf(p.paramType)));
            p.centralized = Boolean.parseBoolean(e.attributeValue("centralized", "false"));
            p.sendToDevice = !"false".equals(e.attributeValue("sendToDevice"));
            parameters.put(p.code, p);
        }
    }

    /** The item with that code, or null. */
    public Parameter getParameterByCode(String code) {
        return parameters.get(code);
    }

    public List<Parameter> getParameters() {
        return new ArrayList<>(parameters.values());
    }
}
