// Stand-in for the shared integration module's response strategy; nothing here calls on it.
package kd.bos.mservice.qingshared.integration;

public class COSMICResponseImpl {
}
