/*
 * Lists the four package formats: Apk, Apks, Xapk and Apkm.
 */
package ru.quanoro.installer.analyze

enum class PackageKind { Apk, Apks, Xapk, Apkm }
