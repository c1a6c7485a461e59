/*
 * Checks that the model builder turns an Avro schema into the expected tree of JSON models. It
 * renders the tree as indented text and compares the whole text at once. dump writes one line per
 * model and then recurses into the children of object, array, map and choice models, adding two
 * spaces of indent per level. build parses the schema text through the shared test support, builds
 * the model from the empty root and returns the rendered text. The single test packs wrappers,
 * external names, unions, an enum, a map, nested arrays, logical types and a self-reference into
 * one record.
 */
package org.talend.transform.io.json.input;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.talend.transform.io.json.JsonTestSupport;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonMapModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.io.json.model.JsonRefObjectModel;

public class JsonModelBuilderTest extends JsonTestSupport {

    /**
     * One line per model: type, sax name, json name, avroloc, "?" when not mandatory, then the
     * type-specific part.
     */
    private static void dump(JsonModel<?> m, String indent, String label, StringBuilder sb) {
        // The " ?" suffix appears only for models that are not mandatory, so a mandatory model's
        // line ends at its avroloc, or at its type-specific part. For example, the nullable note
        // field renders as "JsonStringModel note comment /Order/note ? type=2".
        sb.append(indent).append(label).append(m.getModelType()).append(' ').append(m.getSaxName()).append(' ')
                .append(m.getJsonName()).append(' ').append(m.getAvroloc()).append(m.isMandatory() ? "" : " ?");
        if (m instanceof JsonPrimitiveModel) {
            JsonPrimitiveModel<?> p = (JsonPrimitiveModel<?>) m;
            sb.append(" type=").append(p.getDataType());
            // The enumeration is printed only when set, as for the color enum, which shows
            // "enum=[RED, GREEN]".
            if (p.getEnumeration() != null) {
                sb.append(" enum=").append(p.getEnumeration());
            }
            if (p.isOperand()) {
                sb.append(" operand");
            }
        }
        // The isPresent text is added only when the model carries a presence expression, so lines
        // for models without one stay unchanged.
        if (m.getIsPresentExprAsText() != null) {
            sb.append(" isPresent=").append(m.getIsPresentExprAsText());
        }
        sb.append('\n');
        // This sits before the object case, so a reference prints only its own line. That is what
        // stops the recursive Order schema, reached again through the child field, from being
        // walked again.
        if (m instanceof JsonRefObjectModel) {
            return;
        }
        if (m instanceof JsonObjectModel) {
            // Members are labelled by their map key, which is the JSON name. So note appears as
            // "comment" and child as "Child", and the expected lines follow the schema's field
            // order.
            for (Map.Entry<String, JsonModel<?>> e : ((JsonObjectModel) m).getMembers().entrySet()) {
                dump(e.getValue(), indent + "  ", e.getKey() + ": ", sb);
            }
        } else if (m instanceof JsonArrayModel) {
            // An array's single item model is labelled "[]". In the nested grid array, each inner
            // level repeats the field's sax name with a null JSON name.
            dump(((JsonArrayModel) m).getItem(), indent + "  ", "[]: ", sb);
        } else if (m instanceof JsonMapModel) {
            // A map's value model is labelled "{}" and shares the map's avroloc, as in the attrs
            // line.
            dump(((JsonMapModel) m).getValue(), indent + "  ", "{}: ", sb);
        } else if (m instanceof JsonChoiceModel) {
            // Each union alternative gets its own "|" line. The null branch of a nullable union
            // shows up only as the "?" on the choice itself, not as an alternative.
            for (JsonModel<?> a : ((JsonChoiceModel) m).getAlternatives()) {
                dump(a, indent + "  ", "|: ", sb);
            }
        }
    }

    private static String build(String avsc) {
        StringBuilder sb = new StringBuilder();
        // Empty indent and label leave the root line unprefixed, so the first expected line starts
        // with the model type.
        dump(new JsonModelBuilder().build(schema(avsc)), "", "", sb);
        return sb.toString();
    }

    @Test
    public void buildsTheModelTreeOfEachSchemaRule() {
        String tree = build("{'type':'record','name':'Order','fields':["
                + "{'name':'id','type':{'type':'record','name':'IdWrapper','talend.type.wrapper':true,'fields':[{'name':'v','type':'long'}]}},"
                + "{'name':'note','type':['null','string'],'talend.external.name':'comment'},"
                + "{'name':'shape','type':['null',"
                + "  {'type':'record','name':'Circle','fields':[{'name':'radius','type':{'type':'double','talend.expression.operand.location':true}}]},"
                + "  {'type':'record','name':'Square','talend.external.name':'square','fields':[{'name':'side','type':'int'}]}]},"
                + "{'name':'color','type':{'type':'enum','name':'Color','symbols':['RED','GREEN']}},"
                + "{'name':'attrs','type':{'type':'map','values':'boolean'}},"
                + "{'name':'grid','type':{'type':'array','talend.min.occurs':1,'items':{'type':'array','items':'float'}}},"
                + "{'name':'amount','type':{'type':'bytes','logicalType':'decimal','precision':9,'scale':2}},"
                + "{'name':'day','type':{'type':'int','logicalType':'date'}},"
                + "{'name':'child','talend.original.name':'Child','type':['null','Order']}"
                + "]}");
        // The trailing empty string makes the joined text end with a newline, matching the newline
        // dump writes after the last model. The one-field wrapper record collapses into its
        // field's number model. Alternative positions in avroloc count the union's null branch, so
        // Circle is shape[1] and Square is shape[2].
        assertEquals(String.join("\n",
                "JsonObjectModel Order Order /Order ?",
                "  id: JsonNumberModel id id /Order/id type=13",
                "  comment: JsonStringModel note comment /Order/note ? type=2",
                "  shape: JsonChoiceModel shape shape /Order/shape ?",
                "    |: JsonObjectModel Circle Circle /Order/shape[1]",
                "      radius: JsonNumberModel radius radius /Order/shape[1]/radius type=21 operand",
                "    |: JsonObjectModel Square square /Order/shape[2]",
                "      side: JsonNumberModel side side /Order/shape[2]/side type=12",
                "  color: JsonStringModel color color /Order/color type=2 enum=[RED, GREEN]",
                "  attrs: JsonMapModel attrs attrs /Order/attrs",
                "    {}: JsonBooleanModel value null /Order/attrs type=1",
                "  grid: JsonArrayModel grid grid /Order/grid",
                "    []: JsonArrayModel grid null /Order/grid ?",
                "      []: JsonNumberModel grid null /Order/grid type=20",
                "  amount: JsonNumberModel amount amount /Order/amount type=22",
                "  day: JsonStringModel day day /Order/day type=30",
                "  Child: JsonObjectModel Child Order /Order ?",
                ""), tree);
    }
}
